/*
 * Drives service activation through the real screens: a code shown to the scanner or typed into
 * manual entry, then hospital choice, the result page and the VIP state. Codes are seeded on the
 * test server, and results are checked against the server's account record as well as the UI.
 * showToCamera draws a QR code into an NV21 frame and delivers it through the shadowed camera's
 * preview callback. decode reads a QR image back from an ImageView, so the service card tests can
 * check the codes they display.
 */
package com.obvifen.service;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.CarDetailActivity;
import com.obvifen.ui.activity.ChoiceDoctorActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShareServiceActivity;
import com.obvifen.ui.activity.StepStoneActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activating the service with an auth code (scanned or typed), and the service cards. */
public class ActivationTest extends JobRun {

    /** The camera is a device: the surface comes up, and the preview shows the QR code of this text. */
    protected void showToCamera(CaptureActivity capture, String text) throws Exception {
        // The permission is granted before the surface comes up, ahead of anything the scanner
        // does when its surface is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // Robolectric's fake holder does not fire its callbacks, so each registered callback is
        // told the surface exists.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // Reads the private "camera" field by name; the frame must reach this exact camera's
        // preview callback.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Three quarters of the shorter side; a 640×480 preview would give 360.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // For 640×480 this is 307200 Y bytes plus 153600 VU bytes, 460800 in total.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];   // Y plane, then interleaved VU
        // Full luminance everywhere gives a white background.
        Arrays.fill(nv21, (byte) 255);
        // Centres the code; for 640×480 and side 360 the offsets are 140 and 60.
        int x0 = (size.width - side) / 2, y0 = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Each dark module becomes luminance 0 in the Y plane.
                if (qr.get(x, y)) nv21[(y0 + y) * size.width + x0 + x] = 0;
            }
        }
        // 128 is neutral chroma, so the frame is a grey-scale image.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        idle(0);
    }

    /** From Home: the activate entry, the scanner, then its manual entry screen. */
    protected InputActivateCodeActivity openManualEntry(MainActivity main) {
        tap(main, R.id.tv_activate);
        follow(StepStoneActivity.class);
        tap(follow(CaptureActivity.class), R.id.tv_input_code);
        return follow(InputActivateCodeActivity.class);
    }

    protected View mineTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        idle(0);
        // The root view lets callers search the whole mine tab, not only the share-service row.
        return main.findViewById(R.id.ll_share_service).getRootView();
    }

    private static String decode(ImageView view) throws Exception {
        // Reads the drawable's pixels, converts them to luminance, binarizes them and decodes the
        // result; it throws if no QR code is found.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void scanningAnIssuedCodeActivatesTheAccountAndShowsItsExpiry() throws Exception {
        server.seedAuthCode("AC2024000001", 1, 2, 365);
        register("13800000011", "abc12345", "王五");
        MainActivity main = signIn("13800000011", "abc12345");
        tap(main, R.id.tv_activate);
        follow(StepStoneActivity.class);
        CaptureActivity capture = follow(CaptureActivity.class);
        showToCamera(capture, "AC2024999999");
        // An unknown code only raises a toast; the scanner stays open, and a second frame is still
        // read.
        waitUntil("the refusal", () -> "授权码不存在".equals(lastToast()));
        assertFalse(capture.isFinishing());
        showToCamera(capture, "AC2024000001");   // it goes on scanning

        ChoiceDoctorActivity choice = follow(ChoiceDoctorActivity.class);
        // Confirming before a hospital is chosen is refused with the select_hospital toast.
        tap(choice, R.id.tv_right);
        assertEquals(choice.getString(R.string.select_hospital), lastToast());
        tap(choice, R.id.hospital_layout);
        Dialog hospitals = ShadowDialog.getLatestDialog();
        ListView list = hospitals.findViewById(R.id.hospital_list);
        waitUntil("the hospital list", () -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        hospitals.findViewById(R.id.hospital_confirm_btn).performClick();
        tap(choice, R.id.tv_right);

        ActivateResultActivity result = follow(ActivateResultActivity.class);
        String expiry = server.account("13800000011").get("expirationTime").getAsString();
        // Only the date part, the text before the first space, of the server's expiry is shown.
        assertEquals(result.getString(R.string.validity_period) + expiry.split(" ")[0], text(result, R.id.tv_validity_period));
        assertEquals("1", server.account("13800000011").getAsJsonObject("organization").get("id").getAsString());
        waitUntil("the account to turn VIP", () -> DeviceUtils.getVip(BaseApplication.getInstance()));
        tap(result, R.id.bt_to_measure);
        View mine = mineTab(follow(MainActivity.class));
        waitUntil("the VIP badge", () -> mine.findViewById(R.id.vip_img).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) mine.findViewById(R.id.expiration_time_msg)).getText().toString().endsWith(expiry.split(" ")[0]));
    }

    @Test
    public void anEmptyOrUnknownCodeIsRefusedWithItsMessageAndOnlyAnIssuedCodeActivates() throws Exception {
        server.seedAuthCode("AC2024000002", 2, 1, 30);
        register("13800000012", "abc12345", "赵六");
        InputActivateCodeActivity input = openManualEntry(signIn("13800000012", "abc12345"));

        // An empty field is refused locally with its own toast.
        tap(input, R.id.bt_ok);
        assertEquals(input.getString(R.string.activate_service_input_empty_toast), lastToast());
        type(input, R.id.et_code, "AC2024999999");
        tap(input, R.id.bt_ok);
        waitUntil("the refusal", () -> "授权码不存在".equals(lastToast()));
        assertFalse(input.isFinishing());
        // The refused code leaves the account with no expiry and without VIP.
        assertNull(server.account("13800000012").get("expirationTime"));
        assertFalse(DeviceUtils.getVip(BaseApplication.getInstance()));

        type(input, R.id.et_code, "AC2024000002");
        tap(input, R.id.bt_ok);
        ActivateResultActivity result = follow(ActivateResultActivity.class);
        String expiry = server.account("13800000012").get("expirationTime").getAsString();
        assertTrue(text(result, R.id.tv_validity_period).endsWith(expiry.split(" ")[0]));
        waitUntil("the account to turn VIP", () -> DeviceUtils.getVip(BaseApplication.getInstance()));

        // a used-up code: its one user is taken
        InputActivateCodeActivity again = launch(InputActivateCodeActivity.class);
        // The same code, now used, is refused with a different message than an unknown code.
        type(again, R.id.et_code, "AC2024000002");
        tap(again, R.id.bt_ok);
        waitUntil("the refusal", () -> "该授权码已激活".equals(lastToast()));
    }

    @Test
    public void serviceCardsListTheCodesWithTheirQrAndTheUsersWhoActivatedThem() throws Exception {
        server.seedAuthCode("AC2024000003", 3, 2, 90);
        register("13800000013", "abc12345", "孙七");
        register("13800000014", "abc12345", "周八");
        InputActivateCodeActivity input = openManualEntry(signIn("13800000014", "abc12345"));
        type(input, R.id.et_code, "AC2024000003");
        tap(input, R.id.bt_ok);
        // The first account's result page is finished before the second account signs in.
        follow(ActivateResultActivity.class).finish();
        input = openManualEntry(signIn("13800000013", "abc12345"));
        type(input, R.id.et_code, "AC2024000003");
        tap(input, R.id.bt_ok);
        tap(follow(ActivateResultActivity.class), R.id.bt_to_measure);

        View mine = mineTab(follow(MainActivity.class));
        waitUntil("the service card row", () -> mine.findViewById(R.id.ll_share_service).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.ll_share_service).performClick();
        ShareServiceActivity share = follow(ShareServiceActivity.class);
        RecyclerView cards = share.findViewById(R.id.rv_card);
        // Both activations share one code, so there is a single card.
        waitUntil("the card", () -> cards.getChildCount() == 1);
        View card = cards.getChildAt(0);
        assertEquals("AC2024000003", ((TextView) card.findViewById(R.id.tv_code)).getText().toString());
        assertEquals(share.getString(R.string.share_type, share.getString(R.string.type_traffic_card)),
                ((TextView) card.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("AC2024000003", decode(card.findViewById(R.id.iv_qrcode)));

        card.performClick();
        CarDetailActivity detail = follow(CarDetailActivity.class);
        assertEquals("AC2024000003", decode(detail.findViewById(R.id.iv_qrcode)));
        waitUntil("the users", () -> text(detail, R.id.tv_count).equals(detail.getString(R.string.activate_count, 2)));
        RecyclerView users = detail.findViewById(R.id.rv_list);
        idle(0);
        // Users are listed in activation order: the account that activated first, then the second
        // account, by its number.
        assertEquals("周八", ((TextView) users.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13800000013", ((TextView) users.getChildAt(1).findViewById(R.id.tv_number)).getText().toString());
    }
}
