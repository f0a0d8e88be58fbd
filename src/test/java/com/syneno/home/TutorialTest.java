/*
 * Checks TutorialManager's catalogue and the tutorial dialog. The catalogue holds seven built-in
 * tutorials. When OnlineDataManager holds tutorials, the catalogue returns the online beans in
 * place of the built-ins with the same id and fills in their title and image from the defaults.
 * The dialog test binds a catalogue entry, shows it and closes it with its button. The @After hook
 * empties the online list because OnlineDataManager is a singleton that outlives each test.
 */
package com.syneno.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.store.OnlineDataManager;
import com.syneno.function.tutorial.TutorialManager;
import com.syneno.ui.GuideVideoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @After
    public void clearOnlineData() {
        OnlineDataManager.getInstance().setTutorials(Collections.emptyList());
    }

    @Test
    public void catalogueHasTheSevenBuiltInTutorials() {
        List<String> ids = new ArrayList<>();
        for (TutorialLocalDataBean bean : TutorialManager.INSTANCE.getTutorials()) {
            ids.add(bean.getId());
        }
        // The ids are compared as a list, so the order 201 to 207 matters as well as the set.
        assertEquals(List.of("201", "202", "203", "204", "205", "206", "207"), ids);
    }

    @Test
    public void onlineTutorialsReachTheCatalogueMergedWithTheirDefaults() {
        TutorialLocalDataBean online = new TutorialLocalDataBean();
        online.setId("203");
        online.setUrl("https://cdn.example/grid.mp4");
        OnlineDataManager.getInstance().setTutorials(List.of(online));

        List<TutorialLocalDataBean> all = TutorialManager.INSTANCE.getTutorials();
        assertEquals(7, all.size());
        // The online bean comes first although its id is 203, and the size stays 7, so it replaces
        // the built-in 203 instead of being added.
        assertSame(online, all.get(0));
        assertSame(online, TutorialManager.INSTANCE.getTutorialById("203"));
        // Only id and url were set on the online bean, yet it now holds the grid tutorial's title
        // and image, so the merge writes the defaults into the online object itself.
        assertEquals(Integer.valueOf(R.string.guide_grid_title), online.getTitleResId());
        assertEquals(R.drawable.guide_puzzle, online.getResImgId());
    }

    @Test
    public void dialogShowsTheTutorialAndReportsItsClosing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] closed = {false};
        GuideVideoDialog dialog = new GuideVideoDialog(activity);
        // The dialog for tutorial 204 must show the private album title in title_type.
        dialog.bind(TutorialManager.INSTANCE.getTutorialById("204"));
        dialog.setListener(() -> closed[0] = true);
        dialog.show();
        assertEquals(activity.getString(R.string.guide_private_album_title),
                ((TextView) dialog.findViewById(R.id.title_type)).getText().toString());

        // One tap on btn_layout both calls the listener and dismisses the dialog.
        dialog.findViewById(R.id.btn_layout).performClick();
        assertTrue(closed[0]);
        assertFalse(dialog.isShowing());
    }
}
