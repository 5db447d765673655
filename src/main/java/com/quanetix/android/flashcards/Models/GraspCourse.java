package com.quanetix.android.flashcards.Models;

/**
 * A course that a new deck can be filed under; id 0 stands for no course.
 */
public class GraspCourse {

    /**
     * 0 is reserved for no course, so a real course cannot use it.
     */
    private final int id;
    private final String name;

    public GraspCourse(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
