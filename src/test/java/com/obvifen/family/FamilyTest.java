/*
 * Walks the family feature through its screens: VIP account A finds account B by phone and sends a
 * request, B accepts it from the badge, each then lists the other, A views B's reports and last
 * place, and A removes B. The helper steps build on each other in a fixed order: twoAccounts
 * registers both accounts and activates A, sendRequest needs A to be VIP, acceptRequest needs the
 * pending request, and linked runs all three. Views are read from the fragment that familyTab
 * finds, and lists are polled with waitUntil because they fill after the server answers.
 * measureOnce and Answer call EcgDataService directly to give B one closed record without a patch.
 */
package com.obvifen.family;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.AddActivity;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.AgreeActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.NewFamilyActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.fragment.FamilyFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Add a family member, accept the request, a member's reports and last place, remove a member. */
public class FamilyTest extends JobRun {
    /**
     * These are the two accounts' phones, the shared password and the message A sends with the
     * request; acceptRequest checks that the same message reaches B.
     */
    static final String A = "13800000031", B = "13800000032", PWD = "abc12345", HELLO = "爸爸，我是小明";

    /** Selects Main's family tab and returns the view of its fragment. */
    protected View familyTab(MainActivity main) {
        // Selecting the tab and idling lets the pending fragment work run before the fragment list
        // is searched, so the family fragment is found attached.
        main.navigation.setSelectedItemId(R.id.navigation_family);
        idle(0);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FamilyFragment) return f.getView();
        }
        throw new AssertionError("no family tab");
    }

    private static RecyclerView rows(View root, int id) {
        return root.findViewById(id);
    }

    /** Waits until the family list shows these names. */
    private void members(View family, String... names) {
        waitUntil("the family list", () -> {
            RecyclerView rv = rows(family, R.id.list);
            // The check fails when the row count differs, or when the empty view's visibility
            // disagrees with whether any names are expected; for example, members(view) needs zero
            // rows and ll_empty visible.
            if (rv.getChildCount() != names.length || (names.length == 0) != (family.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE)) return false;
            // Names are compared in row order, so callers must pass them in the list's order.
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) return false;
            }
            return true;
        });
    }

    private void toast(Activity a, int id) {
        String s = a.getString(id);
        // Polls because the toast appears only after the server answers.
        waitUntil("the toast " + s, () -> s.equals(lastToast()));
    }

    /** A (VIP) finds B by phone from Family's add and sends the request with its message. */
    private void sendRequest() {
        View family = familyTab(signIn(A, PWD));
        View add = family.findViewById(R.id.iv_add_familly);
        // The add button is visible only for a VIP, so this wait also confirms that A's activation
        // took effect.
        waitUntil("the add button of a VIP", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        AddFamilyActivity find = follow(AddFamilyActivity.class);
        type(find, R.id.et_phone, B);
        tap(find, R.id.bt_add_request);
        AddActivity card = follow(AddActivity.class);
        // The found card must show B's registered name and phone.
        assertEquals("老王", text(card, R.id.tv_name));
        assertEquals(B, text(card, R.id.tv_number));
        type(card, R.id.et_verification, HELLO);
        tap(card, R.id.tv_right);
        toast(card, R.string.add_family_success);
    }

    /** B opens the request from the badge, reads it and agrees. */
    private void acceptRequest() {
        View family = familyTab(signIn(B, PWD));
        TextView badge = family.findViewById(R.id.tv_count);
        // The badge counts unread requests: it must read 1 before the request is opened, and the
        // accepting test checks that it is GONE afterwards.
        waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        family.findViewById(R.id.rl_new_familly).performClick();
        NewFamilyActivity requests = follow(NewFamilyActivity.class);
        View root = requests.getWindow().getDecorView();
        waitUntil("the request", () -> rows(root, R.id.rv_familly_list).getChildCount() == 1);
        rows(root, R.id.rv_familly_list).getChildAt(0).findViewById(R.id.rl_info).performClick();
        AgreeActivity agree = follow(AgreeActivity.class);
        assertEquals("小明", text(agree, R.id.tv_name));
        assertEquals(HELLO, text(agree, R.id.tv_verification));
        tap(agree, R.id.bt_agree);
        toast(agree, R.string.agree_add_success);
    }

    private void twoAccounts() throws Exception {
        register(A, PWD, "小明");
        register(B, PWD, "老王");
        signIn(A, PWD);
        // This code, seeded with 1, 5, 365, makes A a VIP, which the add button needs.
        server.seedAuthCode("FAM-A-0001", 1, 5, 365);
        activate("FAM-A-0001");
    }

    private void linked() throws Exception {
        twoAccounts();
        sendRequest();
        acceptRequest();
    }

    @Test
    public void addAMemberFindsThemByPhoneAndSendsTheRequest() throws Exception {
        twoAccounts();
        sendRequest();
    }

    @Test
    public void acceptingARequestMarksItReadAndBothListEachOther() throws Exception {
        linked();
        // Main is launched again while B, the last account signed in by acceptRequest, is still
        // the current user.
        View family = familyTab(launch(MainActivity.class));
        members(family, "小明");
        TextView badge = family.findViewById(R.id.tv_count);
        assertEquals(View.GONE, badge.getVisibility());
        // Signing in as A shows that the link holds both ways.
        members(familyTab(signIn(A, PWD)), "老王");
    }

    /** B's phone measures once and reports its place; A opens B's reports, one record, and B's place on the map. */
    @Test
    public void aMembersReportsAndLastPlace() throws Exception {
        linked();
        server.seedAuthCode("FAM-B-0001", 1, 5, 365);
        activate("FAM-B-0001");
        int record = measureOnce();
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        // The fix is delivered while B is signed in, so the server stores it as B's place, which
        // the wait confirms.
        LocationClient.deliver(fix);
        waitUntil("B's place reported", () -> server.location(B) != null);

        View family = familyTab(signIn(A, PWD));
        // The location permissions are granted before the report tab opens, since that tab shows
        // B's place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        members(family, "老王");
        rows(family, R.id.list).getChildAt(0).findViewById(R.id.rl_familly).performClick();
        FamilyReportTabActivity tab = follow(FamilyReportTabActivity.class);
        View root = tab.getWindow().getDecorView();
        // A row counts as loaded only once its score view exists.
        waitUntil("B's reports", () -> rows(root, R.id.rv_report).getChildCount() == 1
                && rows(root, R.id.rv_report).getChildAt(0).findViewById(R.id.tv_fraction) != null);
        // The map stays hidden until the location tab is tapped.
        assertEquals(View.GONE, tab.findViewById(R.id.mv).getVisibility());

        waitUntil("the address", () -> !text(tab, R.id.tv_address).isEmpty());
        tap(tab, R.id.ll_location);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mv).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_location).getVisibility());
        assertEquals("北京市东城区东长安街号", text(tab, R.id.tv_address));
        // overlays reads the map's drawn items: one marker and then one circle, in that order.
        List<?> drawn = overlays(tab.findViewById(R.id.mv));
        assertEquals(2, drawn.size());
        assertTrue(drawn.get(0) instanceof MarkerOptions);
        assertTrue(drawn.get(1) instanceof CircleOptions);
        // Closing the info panel hides only the panel; the map stays shown.
        tap(tab, R.id.iv_close);
        assertEquals(View.GONE, tab.findViewById(R.id.rl_location).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mv).getVisibility());

        tap(tab, R.id.ll_report);
        rows(root, R.id.rv_report).getChildAt(0).performClick();
        ReportDetailActivity detail = follow(ReportDetailActivity.class);
        // The detail screen receives the record's id in the ecgId extra; -1 would mean the extra
        // is missing.
        assertEquals(record, detail.getIntent().getIntExtra("ecgId", -1));
        idle(3000);
    }

    @Test
    public void removingAMemberEndsTheLinkForBoth() throws Exception {
        linked();
        View family = familyTab(signIn(A, PWD));
        members(family, "老王");
        // Delete first asks for confirmation, and only the dialog's confirm button removes B.
        rows(family, R.id.list).getChildAt(0).findViewById(R.id.iv_delet).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_confirm_btn).performClick();
        toast((Activity) family.getContext(), R.string.delete_family_success);
        // Both lists must end empty with the empty view shown, for A here and for B after signing
        // in.
        members(family);
        members(familyTab(signIn(B, PWD)));
    }

    @Test
    public void lookupNeedsAPhoneAndAnUnknownOneShowsTheEmptyResult() throws Exception {
        twoAccounts();
        AddFamilyActivity find = launch(AddFamilyActivity.class);
        // An empty phone field is refused with a toast before any lookup.
        tap(find, R.id.bt_add_request);
        assertEquals(find.getString(R.string.number_empty_tip), lastToast());
        type(find, R.id.et_phone, "13900000000");
        tap(find, R.id.bt_add_request);
        // An unknown number shows the empty view and its toast, and the card screen never opens.
        waitUntil("the empty result", () -> find.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(find.getString(R.string.add_family_empty), lastToast());
        assertFalse(wasStarted(AddActivity.class));
    }

    @Test
    public void withoutVipTheAddButtonsAreHidden() throws Exception {
        register(A, PWD, "小明");
        View family = familyTab(signIn(A, PWD));
        members(family);
        // The top add icon keeps its space (INVISIBLE), while the empty-state button is removed
        // (GONE).
        assertEquals(View.INVISIBLE, family.findViewById(R.id.iv_add_familly).getVisibility());
        assertEquals(View.GONE, family.findViewById(R.id.bt_add).getVisibility());
    }

    /** A quick test's record as B's phone makes and closes it (EcgDataService). */
    private int measureOnce() {
        // Type 2 is the record type sent; the server's answer is read back into an EcgDataModel to
        // get the new id.
        EcgDataModel m = new EcgDataModel();
        m.type = 2;
        // One-element arrays let the callbacks store results that the waits then read.
        EcgDataModel[] made = new EcgDataModel[1];
        boolean[] closed = new boolean[1];
        EcgDataService service = new EcgDataService(RuntimeEnvironment.getApplication());
        service.addEcgData(m, new Answer(r -> made[0] = r.toObject(EcgDataModel.class)));
        waitUntil("the record", () -> made[0] != null);
        // Closes with status 2 using the id from the first answer, so it must run only after
        // made[0] is set.
        service.closeEcgMeasure(made[0].id, (short) 2, 0, null, new Answer(r -> closed[0] = true));
        waitUntil("the record closed", () -> closed[0]);
        return made[0].id;
    }

    private static List<?> overlays(View map) throws Exception {
        // Reads the private overlays field of the map object's runtime class by reflection;
        // getDeclaredField throws if that class has no such field.
        Field f = ((MapView) map).getMap().getClass().getDeclaredField("overlays");
        f.setAccessible(true);
        return (List<?>) f.get(((MapView) map).getMap());
    }

    /**
     * Adapts a consumer to ResultCallback: success passes the response on, and any failure ends
     * the test with the server's error.
     */
    private static final class Answer implements ResultCallback<AsynClient.HttpResponse> {
        private final java.util.function.Consumer<AsynClient.HttpResponse> then;

        Answer(java.util.function.Consumer<AsynClient.HttpResponse> then) {
            this.then = then;
        }

        @Override
        public void onSuccess(AsynClient.HttpResponse r) {
            then.accept(r);
        }

        @Override
        public void onFailure(String error, Throwable e) {
            fail("the server refused: " + error);
        }
    }
}
