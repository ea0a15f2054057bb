/*
 * Drives the SDK through the facade for screens and widgets, then checks what reaches Unity, the
 * activity's started intents or the widgets themselves. Page calls must start VIEW intents on the
 * server's page path. The maintenance check must start a notice activity, and Unity hears of a
 * notice only when it is confirmed. Alerts show text chosen by id and pass login errors on, and
 * each permission request gets its own answer. The list adapter's "more" row, URL images and
 * EulaLinkItem parcels are also covered. Server answers are set per path before each call, and
 * results are read with unity(), which pumps the main looper until the message arrives.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.PagingList;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPAlertDialog;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.widget.PPListAdapter;
import com.brareno.ui.widget.RectangleListView;
import com.brareno.ui.widget.TextListAdapter;
import com.brareno.ui.widget.image.PPUrlImage;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Web pages, the maintenance notice, alerts, permissions, list widgets, URL images. */
public class ScreensTest extends SdkTest {

    /**
     * JsonParser turns both strings into Gson trees, and JsonObject equality compares the member
     * maps, so key order and whitespace may differ.
     */
    private static void assertJson(String expected, String actual) {
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }

    /** The address of the page the activity opened last. */
    private String opened() {
        // getNextStartedActivity takes the intent off the queue, so each opened() call sees the
        // next page and a later assertNull sees only later starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The server URL plus "/page/" is stripped, so "<server>/page/terms?nation_cd=JP&lang=ja"
        // becomes "terms?nation_cd=JP&lang=ja".
        return intent.getDataString().replace(PPCore.getInstance().getServerUrl() + "/page/", "");
    }

    @Test
    public void webPagesOpenForTheNationAndLanguageGiven() {
        // In this environment, the no-argument form fills in nation US and language en.
        assertTrue(facade.openCustomerCenter());
        assertEquals("customer_center?nation_cd=US&lang=en", opened());
        facade.openTermsAndPolicy("JP", "ja");
        assertEquals("terms?nation_cd=JP&lang=ja", opened());
        // without a server there is no page to open
        facade.setProperties("{\"server_url\":\"\"}");
        assertFalse(facade.openCustomerCenter("KR", "ko"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noticeOpensInTheLayoutOfTheOrientationAndConfirmTellsUnity() {
        // The title, body, start_dt and end_dt answered here come back unchanged inside the
        // onInspection value at confirm.
        server.answer("banner/inspection", req -> JsonParser.parseString("{\"title\":\"Maintenance\",\"body\":\"Back soon\","
                + "\"start_dt\":\"2024-05-01 02:00\",\"end_dt\":\"2024-05-01 06:00\"}").getAsJsonObject());
        facade.checkInspection();
        // checkInspection answers off the main thread, so the looper is pumped until an intent is
        // queued; peek leaves it in place for the get below.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPInspectionDialog.class.getName(), intent.getComponent().getClassName());

        // The notice is built from the very intent the SDK started, so it reads the extras exactly
        // as the SDK set them.
        PPInspectionDialog notice = Robolectric.buildActivity(PPInspectionDialog.class, intent).setup().get();
        assertEquals("Maintenance", ((TextView) notice.findViewById(R.id.banner_title)).getText().toString());
        assertEquals("Back soon", ((TextView) notice.findViewById(R.id.banner_context)).getText().toString());
        Button confirm = notice.findViewById(R.id.confirm);
        // Default qualifiers are portrait, where the confirm button spans the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, confirm.getLayoutParams().width); // the portrait layout
        // Nothing has reached Unity yet, so the onInspection message below can only come from the
        // click.
        assertTrue(UnityPlayer.messages.isEmpty());
        confirm.performClick();
        assertTrue(notice.isFinishing());
        assertJson("{\"result_code\":0,\"result_msg\":\"\",\"value\":{\"inspection\":\"Y\",\"confirm\":\"Y\",\"title\":\"Maintenance\","
                + "\"body\":\"Back soon\",\"start_dt\":\"2024-05-01 02:00\",\"end_dt\":\"2024-05-01 06:00\"}}", unity("main", "onInspection"));

        // "+land" adds landscape to the current qualifiers, so the next activity built inflates
        // the landscape layout, where confirm wraps its content.
        RuntimeEnvironment.setQualifiers("+land");
        notice = Robolectric.buildActivity(PPInspectionDialog.class, intent).setup().get();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, notice.findViewById(R.id.confirm).getLayoutParams().width);
        assertEquals("Back soon", ((TextView) notice.findViewById(R.id.banner_context)).getText().toString());
    }

    @Test
    public void withoutANoticeOrWhenTheServerFailsOnInspectionSaysSoAtOnce() {
        // No answer is set for banner/inspection in this test, and Unity at once gets inspection
        // N, confirm N and null fields.
        facade.checkInspection();
        assertJson("{\"result_code\":0,\"result_msg\":\"\",\"value\":{\"inspection\":\"N\",\"confirm\":\"N\",\"title\":null,"
                + "\"body\":null,\"start_dt\":null,\"end_dt\":null}}", unity("main", "onInspection"));
        // unity() returns the first matching message, so the earlier onInspection must go before
        // the failing call is read.
        UnityPlayer.messages.clear();
        server.fail("banner/inspection", 503, "busy");
        facade.checkInspection();
        // A failure carries the HTTP status and text as result_code and result_msg, with no value.
        assertJson("{\"result_code\":503,\"result_msg\":\"busy\"}", unity("main", "onInspection"));
        // Neither the empty answer nor the failure starts the notice activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens PPAlertDialog as the SDK starts it, closes its dialog with the button and returns its text. */
    private String alertClosed(Intent intent) {
        // setClass points the SDK-shaped intent at PPAlertDialog; the activity shows an
        // AlertDialog, which getLatestDialog then returns.
        PPAlertDialog alert = Robolectric.buildActivity(PPAlertDialog.class, intent.setClass(activity, PPAlertDialog.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(alert.getString(R.string.pp_confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's dismissal runs through posted work, so the looper is idled before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void alertShowsTheTextOfItsIdAndClosingWithALoginErrorTellsUnity() {
        String error = "{\"result_code\":4011,\"result_msg\":\"access token expired\"}";
        // A token-expired id shows pp_err_token_expired, and closing sends the attached login
        // error JSON, unchanged, to onLoginFail under "main".
        assertEquals(activity.getString(R.string.pp_err_token_expired), alertClosed(new Intent()
                .putExtra("diagId", PPAlertDialog.DIAG_TOKEN_EXPIRED_ERROR).putExtra(PPAlertDialog.BUNDLE_LOGIN_ERROR_JSONSTRING, error)));
        assertEquals(error, unity("main", "onLoginFail"));

        // an unknown id shows the generic failure, no id shows errorMsg; without a login error closing tells no one
        assertEquals(activity.getString(R.string.pp_err_message_fail), alertClosed(new Intent().putExtra("diagId", 4242)));
        assertEquals("Server busy", alertClosed(new Intent().putExtra("errorMsg", "Server busy")));
        // Only the first alert's onLoginFail is there; the two alerts without a login error added
        // nothing.
        assertEquals(1, UnityPlayer.messages.size());
    }

    /** Plays Android's part: answers the permission request the fragment made, in the order asked. */
    private void answerPermissions(int... results) {
        // Under Robolectric the fragment's permission request is a startActivityForResult, so the
        // looper is pumped until that intent is queued.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // The result echoes the requested names and gives one result per name in the same order,
        // as the platform's permission screen returns them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void permissionsAreCheckedAndAskedForThroughTheFragment() {
        // Granting and denying on the application's shadow is what hasPermission reads below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(facade.hasPermission(Manifest.permission.CAMERA));
        assertFalse(facade.hasPermission(Manifest.permission.RECORD_AUDIO));

        // the first permission's answer decides
        facade.grantPermissions("cam", Manifest.permission.CAMERA + ":" + Manifest.permission.RECORD_AUDIO);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertJson("{\"result_code\":0,\"result_msg\":\"\"}", unity("cam", "onGrantPermissions"));
        // The fragment removes itself once answered; waiting for that keeps the next request from
        // meeting the old fragment.
        idleUntil(() -> activity.getFragmentManager().getFragments().isEmpty());

        facade.grantPermissions("mic", Manifest.permission.RECORD_AUDIO);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // A denial gives result_code 900 on onGrantPermissionsFail under the caller's key.
        assertJson("{\"result_code\":900,\"result_msg\":\"\"}", unity("mic", "onGrantPermissionsFail"));

        // a request made while another is still open gets its own answer
        facade.grantPermissions("cam2", Manifest.permission.CAMERA);
        facade.grantPermissions("mic2", Manifest.permission.RECORD_AUDIO);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // cam2's request intent is taken off the queue unanswered, so answerPermissions below gets
        // mic2's.
        shadowOf(activity).getNextStartedActivityForResult(); // cam2's stays open
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertJson("{\"result_code\":900,\"result_msg\":\"\"}", unity("mic2", "onGrantPermissionsFail"));

        // "::" splits into no permission names; that fails with 500 under "main", not under the
        // key "none".
        facade.grantPermissions("none", "::");
        assertJson("{\"result_code\":500,\"result_msg\":\"\"}", unity("main", "onGrantPermissionsFail"));
    }

    /** A page as the SDK reads it from the server. */
    private static PagingList<String> pagingList(String json) {
        // The anonymous TypeToken subclass keeps the generic PagingList<String> type, so Gson
        // builds a typed page.
        return PPGsonManager.getInstance().fromJson(json, new TypeToken<PagingList<String>>() { }.getType());
    }

    @Test
    public void moreRowAsksForTheNextPageUntilThePagingLimit() {
        // The list sits in a LinearLayout inside a ScrollView, which is where
        // setListViewHeightAutoChange makes it as tall as all its rows.
        ListView list = new RectangleListView(activity, null);
        LinearLayout column = new LinearLayout(activity);
        column.addView(list);
        ScrollView screen = new ScrollView(activity);
        screen.addView(column);
        activity.setContentView(screen);
        TextListAdapter adapter = new TextListAdapter(activity);
        adapter.setListViewHeightAutoChange(list);
        list.setAdapter(adapter);
        List<Integer> asked = new ArrayList<>();
        // Each request for a further page records the start offset it asks for.
        adapter.setOnMoreListener(next -> asked.add(next.start));
        // MoreApiCallback is an inner class of the adapter; addItem receives only the page's list,
        // and the callback handles the next offset and the "more" row.
        PPListAdapter<String>.MoreApiCallback<String> page = adapter.new MoreApiCallback<String>() {
            @Override
            public void addItem(List<String> result) {
                adapter.addAll(result);
            }
        };
        // First page: three items, and the next page starts at 1000 with size 3.
        page.onSuccess(pagingList("{\"list\":[\"a\",\"b\",\"c\"],\"next\":{\"start\":1000,\"size\":3}}"));
        // Idling runs the posted layout work, so the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        // inside a ScrollView the list is as high as all its rows: the items and "more"
        assertEquals(4, list.getChildCount());
        // Index 3 is the row after a, b and c.
        View more = list.getChildAt(3);
        assertSame(more, adapter.getViewMore());
        List<Integer> clicked = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        // The click on the "more" row counts as handled, yet it never reaches the list's item
        // listener.
        assertTrue(list.performItemClick(more, 3, 3));
        assertTrue(clicked.isEmpty());

        // With one item fewer, the start asked for is 1000 - 1 = 999.
        adapter.remove("a"); // the next page starts one earlier
        more.performClick();
        more.performClick(); // ignored while the page loads
        // An error ends the loading state, so the next click asks again; the two recorded starts
        // come from the first and third clicks.
        page.onError(new Exception("offline"));
        more.performClick();
        assertEquals(Arrays.asList(999, 999), asked);

        page.onSuccess(pagingList("{\"list\":[\"d\",\"e\"],\"next\":{\"start\":1001,\"size\":3}}"));
        // The count is 4, for b, c, d and e, with no further "more" row added.
        assertEquals(4, adapter.getCount()); // past the limit: no "more" row
    }

    @Test
    public void urlImageLoadsThroughImageGetterOrFallsBackToItsDefault() {
        // A 120×80 PNG is served at img/face.png, while img/gone.png answers 404.
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.raw("img/face.png", 200, png.toByteArray());
        server.raw("img/gone.png", 404, "not found");
        // The loading and fallback drawables are distinct bitmaps (1×1 and 2×2), so assertSame
        // tells them apart.
        BitmapDrawable loading = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        BitmapDrawable fallback = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        String url = PPCore.getInstance().getServerUrl() + "/img/";

        AtomicReference<BitmapDrawable> got = new AtomicReference<>();
        PPUrlImage image = new PPUrlImage(loading, fallback, url + "face.png");
        // getIcon returns the loading drawable at once; the loaded image arrives later through the
        // callback.
        assertSame(loading, image.getIcon(got::set));
        idleUntil(() -> got.get() != null);
        // The 120×80 picture comes back as a square of pp_img_profile_small pixels on each side.
        int side = activity.getResources().getDimensionPixelSize(R.dimen.pp_img_profile_small);
        assertEquals(side, got.get().getBitmap().getWidth());
        assertEquals(side, got.get().getBitmap().getHeight());
        // After loading, getImage returns a drawable holding the very bitmap passed to the
        // callback.
        assertSame(got.get().getBitmap(), image.getImage().getBitmap());

        // Clearing the reference makes idleUntil wait for the second image's own callback.
        got.set(null);
        image = new PPUrlImage(loading, fallback, url + "gone.png");
        image.getIcon(got::set);
        idleUntil(() -> got.get() != null);
        // On a 404, both the callback and getImage give the fallback drawable itself.
        assertSame(fallback, got.get());
        assertSame(fallback, image.getImage());
    }

    @Test
    public void eulaLinkItemSurvivesAParcel() {
        // The two items are written one after the other and read back in the same order, so each
        // read must consume exactly what its write wrote.
        Parcel parcel = Parcel.obtain();
        new EulaLinkItem(11, 12, 13).writeToParcel(parcel, 0);
        new EulaLinkItem(21, 23).writeToParcel(parcel, 0);
        // Rewinding to 0 is needed, or createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        EulaLinkItem full = EulaLinkItem.CREATOR.createFromParcel(parcel);
        EulaLinkItem shortOne = EulaLinkItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList(11, 12, 13), Arrays.asList(full.getLabelRes(), full.getTitleRes(), full.getUrlRes()));
        // The two-argument item reads back with its title equal to its label, 21.
        assertEquals(Arrays.asList(21, 21, 23), Arrays.asList(shortOne.getLabelRes(), shortOne.getTitleRes(), shortOne.getUrlRes()));
        parcel.recycle();
    }
}
