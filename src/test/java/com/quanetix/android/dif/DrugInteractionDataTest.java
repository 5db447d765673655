package com.quanetix.android.dif;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DrugInteractionDataTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void selectedDrugsGiveTheirInteractionsEffectsAndDuplicates() throws Exception {
        // Reset before install so the lookup at the end of install goes through a fresh
        // CategoriesDB, not one left by another test.
        CategoriesDB.resetInstance();
        ContentCategory dic = SampleCategories.install(ctx, SampleCategories.INTERACTIONS, Category.CatType.interactions, 2);
        // Reset as well so the DIFDB instance is set to the category just installed.
        DIFDB.resetInstance();
        DIFDB difdb = DIFDB.getInstance(ctx);
        difdb.setCategory(dic);
        DIFSelectedDB selected = DIFSelectedDB.getInstance(ctx);
        // The selected list is a shared instance and keeps drugs between tests.
        selected.removeAllDrugs();

        // picked as the "All drugs" tab does: by name, every code the name stands for
        ArrayList<Drug> found = difdb.getAllDrugs("warf");
        found.addAll(difdb.getAllDrugs("AMIO"));
        found.addAll(difdb.getAllDrugs("clarithro"));
        // Matching is by prefix and ignores case ("AMIO" finds Amiodarone), and one prefix can
        // return several names.
        assertEquals("[Warfarin, Warfarin Sodium, Amiodarone, Clarithromycin]", found.toString());
        // A name can stand for several codes and each is added on its own, so size counts codes:
        // four names with one code each give 4.
        for (Drug d : found)
            for (int id : d.getIds())
                selected.addDrug(new Drug(id, d.getName(), ""));
        assertEquals(4, selected.size());

        // A null drug means every pair among the selected drugs; describe sorts, so the order
        // getInteractions returns is not tested.
        assertEquals("[Amiodarone + Warfarin @1 6201, Amiodarone + Warfarin Sodium @1 6201,"
                        + " Clarithromycin + Warfarin @2 6203, Clarithromycin + Warfarin Sodium @2 6203]",
                describe(difdb.getInteractions(null)));
        // Index 2 is Amiodarone in the list asserted above; passing it keeps only the pairs that
        // include it.
        Drug amiodarone = found.get(2);
        assertEquals("[Amiodarone + Warfarin @1 6201, Amiodarone + Warfarin Sodium @1 6201]",
                describe(difdb.getInteractions(amiodarone)));

        ArrayList<DrugEffectItem> effects = difdb.getEffects();
        assertEquals(2, effects.size());
        assertEquals("Bleeding risk", effects.get(0).getEffect());
        assertEquals("[Warfarin, Warfarin Sodium]", effects.get(0).getDrugNames().toString());
        assertEquals("QT prolongation", effects.get(1).getEffect());
        assertEquals("[Amiodarone, Clarithromycin]", effects.get(1).getDrugNames().toString());

        ArrayList<DuplicateDrugsItem> dupes = selected.getDuplicates(null);
        assertEquals(1, dupes.size());
        assertEquals("Warfarin", dupes.get(0).getGenericDupe());
        assertEquals("[Warfarin, Warfarin Sodium]", dupes.get(0).getDrugNames().toString());

        // removing a drug takes its interactions, shared effects and duplicates with it
        selected.removeDrug(found.get(1));
        assertEquals(3, selected.size());
        assertEquals("[Amiodarone + Warfarin @1 6201, Clarithromycin + Warfarin @2 6203]", describe(difdb.getInteractions(null)));
        // With Warfarin Sodium gone, only QT prolongation is still listed.
        assertEquals(1, difdb.getEffects().size());
        assertEquals(0, selected.getDuplicates(null).size());
    }

    // each interaction as "A + B @<significance> <monograph>", the two names in order; sorted
    private static String describe(ArrayList<DrugInteractionItem> items) {
        ArrayList<String> out = new ArrayList<>();
        for (DrugInteractionItem i : items) {
            String a = i.getDrugNameA(), b = i.getDrugNameB();
            // Ordering the two names ignoring case makes a pair read the same whichever side is A.
            out.add((a.compareToIgnoreCase(b) < 0 ? a + " + " + b : b + " + " + a) + " @" + i.getSignificance() + " " + i.getCode());
        }
        Collections.sort(out);
        return out.toString();
    }
}
