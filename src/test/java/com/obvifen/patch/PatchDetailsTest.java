/*
 * Tests the bound patch's details screen, reached from Mine through About once About shows the
 * firmware check's answer. The first test reads the serial, model and version, then powers the
 * patch off and returns to Main with a toast. The second test makes the server offer firmware
 * 1.0.4, first with no file and then with a generated Intel HEX image. It checks that the first
 * download fails, then that the image is written to the patch and the new version is saved on the
 * server, in the local database and on screen.
 */
package com.obvifen.patch;

import android.app.Dialog;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.FitpatchSettingActivity;
import com.obvifen.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** The patch's details, its power-off, and its firmware update. */
public class PatchDetailsTest extends PatchRun {

    /** Mine, About (once it shows the firmware check's answer), then the patch's details. */
    private FitpatchSettingActivity details(MainActivity main, String shown) {
        tab(main, R.id.navigation_mine);
        tap(main, R.id.ll_about_us);
        AboutOurActivity about = follow(AboutOurActivity.class);
        // About shows the patch's own version when nothing newer is offered, and NEW when the
        // server offers a newer one.
        waitUntil("the firmware check", () -> shown.equals(text(about, R.id.firmware_version_msg)));
        tap(about, R.id.company_intro_layout);
        return follow(FitpatchSettingActivity.class);
    }

    @Test
    public void theDetailsShowThePatchAndPowerOffSwitchesItOff() throws Exception {
        phoneReady();
        register("13900000011", "abc12345", "赵六");
        MainActivity main = signIn("13900000011", "abc12345");
        PatchStandIn patch = patch("FP0000000011", "C0:FF:EE:00:00:11");
        bindFromHome(main, patch);
        FitpatchSettingActivity details = details(main, "1.0.3");
        assertEquals("FP0000000011", text(details, R.id.serialnumber));
        assertEquals("FP-H1 V1.1", text(details, R.id.hardware_number));
        assertEquals("1.0.3", text(details, R.id.version_name));

        tap(details, R.id.power_off_device_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        waitUntil("the patch to switch off", patch::isPoweredOff);
        waitUntil("the link to close", () -> !patch.isConnected());
        // After the power-off the app returns to Main, where the success toast is checked.
        follow(MainActivity.class);
        assertEquals(details.getString(R.string.shutdown_device_success), lastToast());
    }

    /** An Intel HEX image of n 16-byte records. */
    private static byte[] hex(int records) {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < records; r++) {
            // The checksum sum starts with the byte count 16 and both address bytes.
            int address = r * 16, sum = 16 + (address >> 8) + (address & 0xFF);
            // The record starts with count 10 (hex), a four-digit address and record type 00 for
            // data.
            s.append(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                // Record 0 holds 00, 07, 0E, ... 69: each byte is its index times 7, kept to the
                // low byte.
                int b = (r * 16 + i) * 7 & 0xFF;
                sum += b;
                s.append(String.format("%02X", b));
            }
            // Two's complement of the sum's low byte. For record 0, the sum is 16 + 840 = 856
            // (0x358), so the checksum is -0x58 & 0xFF = 0xA8.
            s.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        // Ends with the end-of-file record.
        return s.append(":00000001FF\r\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void aNewerFirmwareIsDownloadedWrittenToThePatchAndStored() throws Exception {
        // With no file behind the offer, the first download must fail.
        server.seedFirmware(1, "1.0.4", "/fitpatch/FitPatchUpdata.hex", null);   // its file not uploaded yet
        phoneReady();
        register("13900000012", "abc12345", "孙七");
        MainActivity main = signIn("13900000012", "abc12345");
        PatchStandIn patch = patch("FP0000000012", "C0:FF:EE:00:00:12");
        bindFromHome(main, patch);
        FitpatchSettingActivity details = details(main, "NEW");
        assertEquals("NEW", text(details, R.id.version_name));

        tap(details, R.id.check_version_layout);
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.bt_confirm).performClick();
        TextView content = update.findViewById(R.id.tv_content);
        waitUntil("the failed download", () -> details.getString(R.string.msg_download_fail).equals(content.getText().toString()));
        // After the failed download, no block has reached the patch.
        assertEquals(0, patch.getFirmwareBlocks());
        // Six records give 96 data bytes for the retry.
        server.seedFirmware(1, "1.0.4", "/fitpatch/FitPatchUpdata.hex", hex(6));
        // The same dialog's confirm button starts the retry.
        update.findViewById(R.id.bt_confirm).performClick();                     // retry
        waitUntil("the image on the patch", patch::isImageEnabled);
        assertEquals(8, patch.getFirmwareBlocks());               // 96 bytes in 12-byte blocks
        waitUntil("the new version posted", () -> server.fitpatch(patch.mac) != null
                && "1.0.4".equals(server.fitpatch(patch.mac).get("firmwareVersion").getAsString()));
        // The local database row keeps the new version as well as the server.
        assertEquals("1.0.4", FitpatchDaoOpe.queryByMac(patch.mac).firmwareVersion);
        waitUntil("the progress at 100 %", () -> content.getText().toString().endsWith("100%"));
        waitUntil("the new version shown", () -> "1.0.4".equals(text(details, R.id.version_name)));
    }
}
