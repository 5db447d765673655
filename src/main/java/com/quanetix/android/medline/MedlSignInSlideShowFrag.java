package com.quanetix.android.medline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

/**
 * One page of the sign-in slideshow of the MEDLINE-only app: a picture, a title and a line of
 * text telling what the app does (search, read, save, the "for you" feed).
 */
public class MedlSignInSlideShowFrag extends Fragment {

    /** The pages, in slideshow order. */
    public enum FragType {
        slideshow_page_0, slideshow_page_1, slideshow_page_2, slideshow_page_3
    }

    private static final String ARG_FRAG_TYPE = "fragType";

    /**
     * IMAGES, TITLES and TEXTS are indexed by the FragType ordinal. Each needs one entry per page,
     * in enum order. Otherwise a page shows another page's picture or text, or throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] IMAGES = {R.drawable.img_medl_slide_0, R.drawable.img_medl_slide_1,
            R.drawable.img_medl_slide_2, R.drawable.img_medl_slide_3};
    private static final int[] TITLES = {R.string.medl_slide_title_0, R.string.medl_slide_title_1,
            R.string.medl_slide_title_2, R.string.medl_slide_title_3};
    private static final int[] TEXTS = {R.string.medl_slide_text_0, R.string.medl_slide_text_1,
            R.string.medl_slide_text_2, R.string.medl_slide_text_3};

    /**
     * The system recreates fragments through this constructor, so the page must come from the
     * arguments and not from fields.
     */
    public MedlSignInSlideShowFrag() {
        // Required empty public constructor
    }

    public static MedlSignInSlideShowFrag newInstance(FragType type) {
        MedlSignInSlideShowFrag f = new MedlSignInSlideShowFrag();
        Bundle args = new Bundle();
        // The page is stored as its ordinal so it survives the fragment being recreated.
        args.putInt(ARG_FRAG_TYPE, type.ordinal());
        f.setArguments(args);
        return f;
    }

    public FragType getFragType() {
        // With no arguments the first page is shown.
        int ord = getArguments() == null ? 0 : getArguments().getInt(ARG_FRAG_TYPE, 0);
        return FragType.values()[ord];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medl_sign_in_slide_ll, container, false);
        int page = getFragType().ordinal();
        ((ImageView) v.findViewById(R.id.slide_iv)).setImageResource(IMAGES[page]);
        ((TextView) v.findViewById(R.id.slide_title_tv)).setText(TITLES[page]);
        ((TextView) v.findViewById(R.id.slide_text_tv)).setText(TEXTS[page]);
        return v;
    }
}
