/*
 * Tests of the Notifications tab, the third page of home's view pager. With no notifications the
 * empty view shows, and it stays after a refresh. Cards put straight into a NotificationAdapter
 * show default texts, lose their status icon when tapped and disappear when deleted.
 */
package bullseye.otpy;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import bullseye.otpy.adapters.NotificationAdapter;
import bullseye.otpy.fragments.NotificationsFragment;
import bullseye.otpy.model.Notification;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NotificationsTest extends AppHost {

    private View notifications() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        return tab(home, NotificationsFragment.class);
    }

    @Test
    public void emptyListShowsTheEmptyViewAndRefreshKeepsIt() throws Exception {
        View tab = notifications();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_view).getVisibility());

        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        // Refreshing is set first, so the test can see the listener turn it off.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field mListener and calls onRefresh, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void handedCardsAreMarkedReadAndDeleted() {
        // Picasso's provider is registered under the app's authority before the adapter binds any
        // card.
        Robolectric.setupContentProvider(PicassoProvider.class, "bullseye.otpy.com.squareup.picasso");
        View tab = notifications();
        RecyclerView list = tab.findViewById(R.id.my_recycler_view);
        // The cards are handed in directly, bypassing whatever the fragment loads. They are
        // wrapped in an ArrayList because Arrays.asList has a fixed size and delete removes from
        // the list.
        list.setAdapter(new NotificationAdapter(new ArrayList<>(Arrays.asList(new Notification(), new Notification())),
                tab.getContext()));

        View card = row(list, 0);
        // A Notification with no fields set shows these placeholder texts.
        assertEquals("no_title", text(card, R.id.tv_title));
        assertEquals("no_message", text(card, R.id.tv_message));
        assertEquals(View.VISIBLE, card.findViewById(R.id.status_icon).getVisibility());
        card.performClick();
        // The row is fetched again after the click, because the adapter may rebind a new view.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.status_icon).getVisibility());

        tap(row(list, 0), R.id.delete_icon);
        // Deleting one of the two cards leaves exactly one.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
