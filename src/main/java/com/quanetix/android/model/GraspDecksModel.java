package com.quanetix.android.model;

/**
 * The flashcard decks list. For now only its sort orders, which grasp_db keeps.
 */
public class GraspDecksModel {

    // the ordinal is what grasp_db's sort_order table stores: keep the order
    public enum SortOrderType { deck_title, creator, progress }
}
