package com.melvarex.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.ToolbarWidget;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeletionGridViewTest {
    private final List<Integer> clickedCovers = new ArrayList<>();
    private final List<List<Integer>> deletions = new ArrayList<>();
    private final DeletionGridView.DeletionGridViewCallback callback = new DeletionGridView.DeletionGridViewCallback() {
        @Override
        public void onDeleteButtonClicked(List<Integer> selectedIndexList) {
            deletions.add(selectedIndexList);
        }

        @Override
        public void onCoverClickedAtIndex(Integer index) {
            clickedCovers.add(index);
        }
    };
    private DeletionGridView grid;

    @Test
    public void deletionModeTogglesSelectionInsteadOfOpening() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ToolbarWidget toolbar = new ToolbarWidget(activity);
        toolbar.setUpInitialMenu();
        grid = new DeletionGridView(activity, null);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbar);
        layout.addView(grid, new LinearLayout.LayoutParams(-1, -1));
        activity.setContentView(layout);
        grid.setToolbarWidget(toolbar);
        grid.seDeletionGridViewCallback(callback);
        List<IssueCoverView.IssueCoverViewAdapter> covers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            IssueCoverView.IssueCoverViewAdapter cover = new IssueCoverView.IssueCoverViewAdapter();
            cover.coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();
            covers.add(cover);
        }
        grid.fillViewWithData(covers);
        idle();

        tap(1);
        assertEquals(List.of(1), clickedCovers);

        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        tap(0);
        tap(2);
        tap(2);
        assertEquals(List.of(1), clickedCovers);
        assertArrayEquals(new int[]{0}, grid.getSelectedIndexArray());
        assertTrue(grid.getCoverViewAtIndex(0).getCoverLayerView().isChecked());
        assertEquals(activity.getString(R.string.menu_delete_all, 1), toolbar.getMenu().findItem(R.id.action_delete_all).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        assertEquals(List.of(List.of(0)), deletions);

        grid.resetView();
        idle();
        assertFalse(grid.isDeletionModeActivated());
        tap(0);
        assertEquals(List.of(1, 0), clickedCovers);
    }

    private void tap(int index) {
        View cover = grid.getCoverViewAtIndex(index);
        AppRun.touch(grid, cover.getX() + cover.getWidth() / 2f, cover.getY() + cover.getHeight() / 2f);
        idle();
    }

    // lets the grid lay out, and the next tap come after the double tap timeout
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
