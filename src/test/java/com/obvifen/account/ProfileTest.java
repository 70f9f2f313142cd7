/*
 * Exercises the personal profile screen in both modes through its sub-screens, popups and dialogs,
 * checking what the test server stores and what the screen shows afterwards. open and done are the
 * pair used for each sub-screen. open taps a row and launches the intent that tap started. done
 * saves, waits for the sub-screen to finish and feeds its result back to the profile.
 * fillEachField runs every editor in one fixed order; assertStored then waits for the last saves
 * and checks each stored field. The avatar test plays the camera, gallery and crop apps by writing
 * real JPEG files where the app looks and returning their results.
 */
package com.obvifen.account;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.AllergyActivity;
import com.obvifen.ui.activity.EmergencyContactActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.UserHeightActivity;
import com.obvifen.ui.activity.UserLifeStyleActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.UserNameActivity;
import com.obvifen.ui.activity.UserSexActivity;
import com.obvifen.ui.activity.UserWeightActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal health profile, edited field by field (flag 1) and completed after sign-up (flag 2). */
public class ProfileTest extends JobRun {
    private static final String PHONE = "13900000011";

    /** Opens a sub-screen of the profile from its row. */
    private <T extends Activity> T open(Activity profile, int row, Class<T> cls) {
        tap(profile, row);
        // The sub-screen is not started by itself, so its recorded intent is launched by hand,
        // with the extras the profile put in it.
        return launch(cls, startedIntent(cls));
    }

    /** Saves on the sub-screen and, once it closes, hands its result back to the profile as the system does. */
    private void done(Activity profile, Activity sub) {
        tap(sub, R.id.tv_right);
        // The result is read only after the sub-screen finishes. Passing the sub-screen's own
        // intent lets receiveResult match the request the profile started.
        waitUntil(sub.getClass().getSimpleName() + " to close", sub::isFinishing);
        shadowOf(profile).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        // idle(0) lets the profile run the work its result handler posted before the next step
        // begins.
        idle(0);
    }

    /** Types key by key, as the keyboard does (the fields filter each key). */
    protected void keys(Activity activity, int id, String text) {
        // Appending one character at a time runs the field's filter against each intermediate
        // value, for example "2", then "25", then "251".
        for (char c : text.toCharArray()) ((android.widget.TextView) activity.findViewById(id)).append(String.valueOf(c));
    }

    private JsonObject stored() {
        return server.account(PHONE);
    }

    private void fillEachField(UserMessageActivity profile) {
        UserNameActivity name = open(profile, R.id.user_name_layout, UserNameActivity.class);
        type(name, R.id.name, "赵六");
        done(profile, name);
        UserSexActivity sex = open(profile, R.id.user_sex_layout, UserSexActivity.class);
        tap(sex, R.id.boy_layout);
        done(profile, sex);
        UserHeightActivity height = open(profile, R.id.user_height_layout, UserHeightActivity.class);
        // The clear button empties the prefilled value, so the keys leave exactly 178.
        tap(height, R.id.delete_name_btn);
        keys(height, R.id.name, "178");
        done(profile, height);
        UserWeightActivity weight = open(profile, R.id.user_weight_layout, UserWeightActivity.class);
        tap(weight, R.id.delete_name_btn);
        keys(weight, R.id.name, "72");
        done(profile, weight);
        UserLifeStyleActivity life = open(profile, R.id.user_life_style_layout, UserLifeStyleActivity.class);
        tap(life, R.id.smoke_true_layout);
        tap(life, R.id.drink_false_layout);
        tap(life, R.id.sport2_layout);
        done(profile, life);
        AllergyActivity allergy = open(profile, R.id.user_allergy_layout, AllergyActivity.class);
        ListView list = allergy.findViewById(R.id.allergy_list);
        // Items are clicked only after all 8 entries have loaded. Positions 1 and 5 refer to that
        // list and come back from the server as "1,5".
        waitUntil("the allergy dictionary", () -> list.getAdapter().getCount() == 8);
        // performItemClick with a null view still calls the list's item-click listener with the
        // given position and id.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 5, 5);
        done(profile, allergy);
        EmergencyContactActivity contact = open(profile, R.id.fl_emergency_number, EmergencyContactActivity.class);
        type(contact, R.id.et_emergency_name, "赵七");
        type(contact, R.id.et_emergency_number, "13700000000");
        done(profile, contact);

        tap(profile, R.id.user_birthday_layout);
        // The birthday picker is a PopupWindow rather than a Dialog, so it is fetched from the
        // application shadow.
        PopupWindow birth = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        int[] ids = {R.id.numberpicker_year, R.id.numberpicker_month, R.id.numberpicker_day}, date = {1985, 6, 15};
        // Year 1985, month 6 and day 15 are set straight on the wheels and stored as "1985-6-15",
        // with no zero padding.
        for (int k = 0; k < 3; k++) ((NumberPicker) birth.getContentView().findViewById(ids[k])).setValue(date[k]);   // the wheels turned
        birth.getContentView().findViewById(R.id.txt_sure).performClick();
        idle(0);
        tap(profile, R.id.user_address_layout);
        PopupWindow city = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The address popup is confirmed with its wheels as they opened; assertStored expects the
        // values this yields.
        clickText(city.getContentView(), "确定");
        idle(0);
        tap(profile, R.id.user_pace_maker_layout);
        Dialog pace = ShadowDialog.getLatestDialog();
        // The pacemaker choice is clicked before the dialog's confirm, and assertStored then
        // expects isPaceMaker to be true.
        pace.findViewById(R.id.tv_has_pace).performClick();
        pace.findViewById(R.id.bt_confirm).performClick();
        idle(0);
    }

    /**
     * Searches the view tree depth first for a TextView, including a Button, whose text equals the
     * label exactly. It returns performClick's result, so a match that reports no click lets the
     * search go on to later views; false means nothing matching was clicked.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void assertStored() {
        // Only these three keys are polled, since they come from the popups and the dialog handled
        // last in fillEachField.
        waitUntil("the birthday, address and pacemaker saved",
                () -> stored().has("isPaceMaker") && stored().has("dateOfBirth") && stored().has("address"));
        JsonObject u = stored();
        assertEquals("赵六", u.get("fullName").getAsString());
        // Gender 1 follows from tapping boy_layout; the sport value below follows from
        // sport2_layout.
        assertEquals(1, u.get("gender").getAsInt());
        assertEquals(178, u.get("height").getAsInt());
        assertEquals(72, u.get("weight").getAsInt());
        assertTrue(u.get("smoke").getAsBoolean());
        assertFalse(u.get("drink").getAsBoolean());
        // "1,5" joins the two positions clicked in the allergy list.
        assertEquals("1,5", u.get("allergy").getAsString());
        assertEquals("赵七", u.get("emergencyContacts").getAsString());
        assertEquals("13700000000", u.get("emergencyContactsPhone").getAsString());
        assertEquals("北京市", u.get("province").getAsString());
        assertEquals("朝阳区", u.get("address").getAsString());
        assertTrue(u.get("isPaceMaker").getAsBoolean());
        assertEquals("1985-6-15", u.get("dateOfBirth").getAsString());
        assertEquals("sports-occasionally", u.get("sport").getAsString());
    }

    @Test
    public void eachFieldOfTheProfileSavesAtOnce() throws Exception {
        register(PHONE, "abc12345", "王五");
        MainActivity main = signIn(PHONE, "abc12345");
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        // Mine shows the registered name before the profile opens, so the later rename can be seen
        // to replace it.
        waitUntil("Mine showing the user", () -> "王五".equals(text(main, R.id.username_msg)));
        tap(main, R.id.user_msg_layout);
        Intent edit = startedIntent(UserMessageActivity.class);
        assertEquals("1", edit.getStringExtra("userFlag"));
        UserMessageActivity profile = launch(UserMessageActivity.class, edit);
        assertEquals("王五", text(profile, R.id.user_name_msg));

        fillEachField(profile);
        assertStored();
        AllergyActivity allergy = open(profile, R.id.user_allergy_layout, AllergyActivity.class);
        ListView list = allergy.findViewById(R.id.allergy_list);
        waitUntil("the allergy dictionary", () -> list.getAdapter().getCount() == 8);
        // Reopening the allergy list and saving it unchanged must keep "1,5", so the screen has to
        // restore both selections.
        done(profile, allergy);                                                   // saved untouched
        assertEquals("1,5", stored().get("allergy").getAsString());
        assertEquals("赵六", text(profile, R.id.user_name_msg));
        // Both screens are finished, so the Main launched below has to read the profile from the
        // server again.
        profile.finish();
        main.finish();

        MainActivity again = launch(MainActivity.class);     // the next visit reads it back from the server
        ((BottomNavigationView) again.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        waitUntil("the new name on Mine", () -> "赵六".equals(text(again, R.id.username_msg)));
        tap(again, R.id.user_msg_layout);
        UserMessageActivity reopened = follow(UserMessageActivity.class);
        assertEquals("赵六", text(reopened, R.id.user_name_msg));
        assertEquals(reopened.getString(R.string.male), text(reopened, R.id.user_sex_msg));
        assertEquals("178", text(reopened, R.id.user_height_msg));
        assertEquals("72", text(reopened, R.id.user_weight_msg));
        assertEquals("1985-6-15", text(reopened, R.id.user_birthday_msg));
        // The address row shows the province and the district joined by one space.
        assertEquals("北京市 朝阳区", text(reopened, R.id.user_address_msg));
        assertEquals("赵七", text(reopened, R.id.tv_emergency_number));
        assertEquals(reopened.getString(R.string.already_worn), text(reopened, R.id.user_pace_maker_msg));
    }

    @Test
    public void aNewUserCompletesTheProfileAndSaveOpensMain() throws Exception {
        register(PHONE, "abc12345", "");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_user, PHONE);
        type(login, R.id.et_login_pwd, "abc12345");
        tap(login, R.id.bt_login);
        Intent complete = startedIntent(UserMessageActivity.class);
        assertEquals("2", complete.getStringExtra("userFlag"));
        UserMessageActivity profile = launch(UserMessageActivity.class, complete);
        fillEachField(profile);
        // In completion mode the height is still absent from the server after all the editors.
        // Tapping save opens Main and stores every field.
        assertFalse(stored().has("height"));
        tap(profile, R.id.save);
        follow(MainActivity.class);
        assertStored();
    }

    /** A picture as a camera or the gallery writes it: a real JPEG file. */
    private static void picture(File file, int size) throws Exception {
        // mkdirs creates the folders that a camera or gallery would already have.
        file.getParentFile().mkdirs();
        // An RGB image without alpha is written as a plain JPEG; one red pixel in the middle keeps
        // it from being blank.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(size / 2, size / 2, 0xff0000);
        javax.imageio.ImageIO.write(img, "jpg", file);
    }

    /** Plays the crop app: writes the 200x200 result where the app asked, and hands RESULT_OK back. */
    private void crop(UserMessageActivity profile) throws Exception {
        // The crop request must be the next activity started for a result after the camera or
        // gallery answer.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app names its output file in EXTRA_OUTPUT, so the 200x200 result is written to that
        // Uri's path, and RESULT_OK is returned without data.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        idle(0);
    }

    private String avatarShown(UserMessageActivity profile, String before) {
        // Passing the previous path ("" for the first upload) makes the wait end only on a new
        // imagepath. After that, the view must hold the rounded drawable the image loader
        // displays.
        waitUntil("the avatar saved", () -> stored().has("imagepath") && !stored().get("imagepath").getAsString().equals(before));
        String path = stored().get("imagepath").getAsString();
        ImageView head = profile.findViewById(R.id.user_head_img);
        waitUntil("the avatar shown", () -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        return path;
    }

    /** As on a phone: a mounted shared storage, and all-files access off as the app was installed. */
    protected void phoneStorage() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Shared storage is mounted with an "emulated" directory. All-files access starts at
        // MODE_DEFAULT with the permission denied, so the app has to ask for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        allFilesAccess(app, AppOpsManager.MODE_DEFAULT);
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private static void allFilesAccess(android.content.Context app, int mode) {
        // The mode is set for the app's own uid and package name, the pair that app-op checks are
        // made against.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void theAvatarFromTheCameraOrTheGalleryIsUploadedAndShown() throws Exception {
        register(PHONE, "abc12345", "王五");
        signIn(PHONE, "abc12345");
        phoneStorage();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), UserMessageActivity.class);
        edit.putExtra("userFlag", "1");
        UserMessageActivity profile = launch(UserMessageActivity.class, edit);

        tap(profile, R.id.user_head_layout);      // asks for all-files access, then the camera
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        // The confirm click sends the person to the all-files settings screen, started for a
        // result.
        Intent settings = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        allFilesAccess(profile, AppOpsManager.MODE_ALLOWED);   // the person allows it there
        shadowOf(profile).receiveResult(settings, Activity.RESULT_CANCELED, null);   // as that screen always answers
        // The camera permission is requested only after the settings result comes back with access
        // allowed.
        assertEquals(Manifest.permission.CAMERA, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow records permission requests without answering them, so the test grants the
        // permission and calls the callback itself with request code 3.
        profile.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDialog.getLatestDialog().findViewById(R.id.camera_txt).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answer carries no data, so the 1200x1200 shot is written at this fixed path
        // under shared storage before RESULT_OK; crop() then handles the request that follows.
        picture(new File(Environment.getExternalStorageDirectory(), "ExampleCo/head/head_camera.jpg"), 1200);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        crop(profile);
        // The first upload is compared against "", the second against the first path, so each
        // upload must store a new imagepath.
        String first = avatarShown(profile, "");

        tap(profile, R.id.user_head_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery_txt).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery's answer carries the chosen file as a file Uri in its data.
        File chosen = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        picture(chosen, 800);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        crop(profile);
        avatarShown(profile, first);
    }

    @Test
    public void theFieldsRefuseAnEmptyNameTooTallTooHeavyAndABadContactNumber() throws Exception {
        register(PHONE, "abc12345", "");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_user, PHONE);
        type(login, R.id.et_login_pwd, "abc12345");
        tap(login, R.id.bt_login);
        UserMessageActivity complete = follow(UserMessageActivity.class);
        // In completion mode, save refuses an empty name with a toast, and the screen stays open.
        tap(complete, R.id.save);
        assertEquals(complete.getString(R.string.enter_name), lastToast());
        assertFalse(complete.isFinishing());

        // The remaining checks use edit mode, where each sub-screen checks its value when saved.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), UserMessageActivity.class).putExtra("userFlag", "1");
        UserMessageActivity profile = launch(UserMessageActivity.class, edit);
        UserNameActivity name = open(profile, R.id.user_name_layout, UserNameActivity.class);
        // Saving the name screen while empty shows the name toast.
        tap(name, R.id.tv_right);
        assertEquals(name.getString(R.string.user_name_toast), lastToast());
        UserHeightActivity height = open(profile, R.id.user_height_layout, UserHeightActivity.class);
        tap(height, R.id.delete_name_btn);
        // Typing 2, 5 and 1 keeps "25" and drops the 1, because 251 is over the height limit; the
        // max-height toast is shown.
        keys(height, R.id.name, "251");
        assertEquals("25", text(height, R.id.name));
        assertEquals(height.getString(R.string.user_height_max_toast), lastToast());
        ((android.widget.EditText) height.findViewById(R.id.name)).getText().insert(0, "1");   // before the others
        assertEquals("125", text(height, R.id.name));
        UserWeightActivity weight = open(profile, R.id.user_weight_layout, UserWeightActivity.class);
        tap(weight, R.id.delete_name_btn);
        // Likewise, 201 is cut back to 20, with the max-weight toast.
        keys(weight, R.id.name, "201");
        assertEquals("20", text(weight, R.id.name));
        assertEquals(weight.getString(R.string.user_weight_max_toast), lastToast());
        EmergencyContactActivity contact = open(profile, R.id.fl_emergency_number, EmergencyContactActivity.class);
        type(contact, R.id.et_emergency_name, "赵七");
        // A number starting with 2 is refused with the phone-number toast.
        type(contact, R.id.et_emergency_number, "23700000000");
        tap(contact, R.id.tv_right);
        assertEquals(contact.getString(R.string.input_right_phonenumber), lastToast());
        idle(1000);
        // A second later neither refused screen has closed. The server holds no emergency contact,
        // and the name is still empty.
        for (Activity a : new Activity[]{name, contact}) assertFalse(a.isFinishing());
        assertFalse(stored().has("emergencyContacts") || stored().get("fullName").getAsString().length() > 0);
    }
}
