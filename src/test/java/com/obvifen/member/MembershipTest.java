/*
 * Checks what an account sees for its activated service. Codes seeded with 5 days or 0 days left
 * give the automatic expiry tip once Main opens. The Mine header then shows the service date, the
 * VIP badge and a tip line that repeats the message when tapped. A code with days left shows its
 * reminder only on some day counts, and a relaunch the same day brings no second reminder.
 */
package com.obvifen.member;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.dialog.BottomDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The VIP badge, the service period and the expiry tips, from the account's activated service. */
public class MembershipTest extends MemberRun {

    /**
     * ShadowDialog keeps every dialog shown in the test, so the list grows in display order and
     * tests compare counts taken before and after.
     */
    private List<String> tips() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof BottomDialog) out.add(((TextView) d.findViewById(R.id.dialog_msg)).getText().toString());
        }
        return out;
    }

    /**
     * The Mine header fills in asynchronously, so the wait lasts until the expiry line has text.
     */
    private void openMine(MainActivity main) {
        main.navigation.setSelectedItemId(R.id.navigation_mine);
        waitUntil("the Mine header", () -> !text(main, R.id.expiration_time_msg).isEmpty());
    }

    @Test
    public void fiveDaysLeftShowTheBadgeThePeriodAndTheExpiringTips() throws Exception {
        // The last argument is the days left, as the five-day tip asserted next shows.
        server.seedAuthCode("CARD-5", 1, 1, 5);
        MainActivity main = member("13800000021", "CARD-5");
        assertEquals(List.of("您的服务将在 5 天内到期，请及时续费"), tips());

        openMine(main);
        String expiry = server.account("13800000021").get("expirationTime").getAsString();
        // The account's expiration time is a date and a time separated by a space, and only the
        // date part is shown.
        assertEquals("服务期限：" + expiry.split(" ")[0], text(main, R.id.expiration_time_msg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vip_img).getVisibility());
        assertEquals("服务将在5天后到期", text(main, R.id.tv_expire_tip));
        tap(main, R.id.tv_expire_tip);
        // Tapping the tip shows the automatic message a second time, identical to the first.
        assertEquals(2, tips().size());
        assertEquals(tips().get(0), tips().get(1));

        // the automatic reminder comes once a day
        main.finish();
        launch(MainActivity.class);
        // The count stays at 2 after the relaunch, so the relaunch shows no tip.
        assertEquals(2, tips().size());
    }

    @Test
    public void anExpiredServiceDropsTheBadgeAndSaysSo() throws Exception {
        server.seedAuthCode("CARD-0", 1, 1, 0);
        MainActivity main = member("13800000022", "CARD-0");
        assertEquals(List.of("您的服务已到期，请续费后继续使用"), tips());

        openMine(main);
        assertEquals(View.GONE, main.findViewById(R.id.vip_img).getVisibility());
        assertEquals("服务已到期", text(main, R.id.tv_expire_tip));
        tap(main, R.id.tv_expire_tip);
        assertEquals(List.of("您的服务已到期，请续费后继续使用", "您的服务已到期，请续费后继续使用"), tips());
    }

    @Test
    public void theReminderComesOnlyOnTheDaysTheCodeNames() throws Exception {
        // Traced: 15 and 1 days left each add one reminder, while 14 and 2 add none.
        int[] days = {15, 14, 2, 1};
        boolean[] reminded = {true, false, false, true};
        for (int i = 0; i < days.length; i++) {
            server.seedAuthCode("CARD-D" + days[i], 1, 1, days[i]);
            int before = tips().size();
            // Appending i gives each round a fresh account, 13800000030 through 13800000033.
            member("1380000003" + i, "CARD-D" + days[i]).finish();
            // The count before each round is compared, so tips left by earlier rounds do not
            // count.
            assertEquals("days left " + days[i], reminded[i], tips().size() == before + 1);
        }
    }
}
