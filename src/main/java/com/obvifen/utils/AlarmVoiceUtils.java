/*
 * Reads and flips per-alarm voice flags, held as nullable Boolean fields on an AlarmSettingModel,
 * by a list index. Both methods first ask DeviceUtils.isFullAlarmMode, passing the BaseApplication
 * instance, which of two index tables applies. In full mode indexes 0 to 22 select 23 flags;
 * otherwise indexes 0 to 6 select seven of those same flags in a different order. getAlarmVoice
 * treats a null flag as false, and toggleAlarmVoice turns a null flag into true, so an unset flag
 * reads true after one toggle. The mode is checked afresh on every call, so a read followed by a
 * toggle only hits the same flag if the mode has not changed between them.
 */
package com.obvifen.utils;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.ui.component.BaseApplication;

/**
 * Holds only static methods and no state of its own; the only thing changed is the settingModel
 * passed to toggleAlarmVoice.
 */
public class AlarmVoiceUtils {
    /**
     * Returns the flag at index under the current mode's table, or false when the index has no
     * case or the chosen field is null. settingModel must be non-null whenever the index matches a
     * case, since the field is read from it directly.
     */
    public static boolean getAlarmVoice(AlarmSettingModel settingModel, int index) {

        // Starts as false, so a null field and an unmatched index (a negative value, or 23 in full
        // mode) both return false.
        boolean alarmVoice = false;
        // 完整报警列表与精简报警列表的下标对应不同的报警项
        if (DeviceUtils.isFullAlarmMode(BaseApplication.getInstance())) {
            // Full table: for example index 2 selects tacVoice and index 13 selects vpbVoice,
            // while the reduced table below puts those flags at 0 and 2.
            switch (index) {
                case 0:
                    // The null check must come first because assigning a null Boolean to the
                    // primitive unboxes it and throws NullPointerException; every case below
                    // repeats this guard.
                    if (settingModel.asysVoice != null) {
                        alarmVoice = settingModel.asysVoice;
                    }
                    break;
                case 1:
                    if (settingModel.vfvtaVoice != null) {
                        alarmVoice = settingModel.vfvtaVoice;
                    }
                    break;
                case 2:
                    if (settingModel.tacVoice != null) {
                        alarmVoice = settingModel.tacVoice;
                    }
                    break;
                case 3:
                    if (settingModel.brdVoice != null) {
                        alarmVoice = settingModel.brdVoice;
                    }
                    break;
                case 4:
                    if (settingModel.vtaVoice != null) {
                        alarmVoice = settingModel.vtaVoice;
                    }
                    break;
                case 5:
                    if (settingModel.vbrdVoice != null) {
                        alarmVoice = settingModel.vbrdVoice;
                    }
                    break;
                case 6:
                    if (settingModel.nsvtVoice != null) {
                        alarmVoice = settingModel.nsvtVoice;
                    }
                    break;
                case 7:
                    if (settingModel.vrtVoice != null) {
                        alarmVoice = settingModel.vrtVoice;
                    }
                    break;
                case 8:
                    if (settingModel.runVoice != null) {
                        alarmVoice = settingModel.runVoice;
                    }
                    break;
                case 9:
                    if (settingModel.cptVoice != null) {
                        alarmVoice = settingModel.cptVoice;
                    }
                    break;
                case 10:
                    if (settingModel.mtiVoice != null) {
                        alarmVoice = settingModel.mtiVoice;
                    }
                    break;
                case 11:
                    if (settingModel.bgmVoice != null) {
                        alarmVoice = settingModel.bgmVoice;
                    }
                    break;
                case 12:
                    if (settingModel.tgmVoice != null) {
                        alarmVoice = settingModel.tgmVoice;
                    }
                    break;
                case 13:
                    if (settingModel.vpbVoice != null) {
                        alarmVoice = settingModel.vpbVoice;
                    }
                    break;
                case 14:
                    if (settingModel.iregVoice != null) {
                        alarmVoice = settingModel.iregVoice;
                    }
                    break;
                case 15:
                    if (settingModel.afVoice != null) {
                        alarmVoice = settingModel.afVoice;
                    }
                    break;
                case 16:
                    if (settingModel.pasVoice != null) {
                        alarmVoice = settingModel.pasVoice;
                    }
                    break;
                case 17:
                    if (settingModel.misVoice != null) {
                        alarmVoice = settingModel.misVoice;
                    }
                    break;
                case 18:
                    if (settingModel.pnsVoice != null) {
                        alarmVoice = settingModel.pnsVoice;
                    }
                    break;
                case 19:
                    if (settingModel.pnpVoice != null) {
                        alarmVoice = settingModel.pnpVoice;
                    }
                    break;
                case 20:
                    if (settingModel.pncVoice != null) {
                        alarmVoice = settingModel.pncVoice;
                    }
                    break;
                case 21:
                    if (settingModel.stealertVoice != null) {
                        alarmVoice = settingModel.stealertVoice;
                    }
                    break;
                case 22:
                    if (settingModel.stdalertVoice != null) {
                        alarmVoice = settingModel.stdalertVoice;
                    }
                    break;
                // Indexes outside 0 to 22 leave the result at false.
                default:
                    break;
            }
        } else {
            // Reduced table: tacVoice, brdVoice, vpbVoice, iregVoice, afVoice, pasVoice and
            // misVoice at indexes 0 to 6. Flags such as asysVoice or pnsVoice have no index here
            // and cannot be read while this mode is active.
            switch (index) {
                case 0:
                    if (settingModel.tacVoice != null) {
                        alarmVoice = settingModel.tacVoice;
                    }
                    break;
                case 1:
                    if (settingModel.brdVoice != null) {
                        alarmVoice = settingModel.brdVoice;
                    }
                    break;
                case 2:
                    if (settingModel.vpbVoice != null) {
                        alarmVoice = settingModel.vpbVoice;
                    }
                    break;
                case 3:
                    if (settingModel.iregVoice != null) {
                        alarmVoice = settingModel.iregVoice;
                    }
                    break;
                case 4:
                    if (settingModel.afVoice != null) {
                        alarmVoice = settingModel.afVoice;
                    }
                    break;
                case 5:
                    if (settingModel.pasVoice != null) {
                        alarmVoice = settingModel.pasVoice;
                    }
                    break;
                case 6:
                    if (settingModel.misVoice != null) {
                        alarmVoice = settingModel.misVoice;
                    }
                    break;

            }
        }
        // In reduced mode an index of 7 or more matches no case, because this switch has no
        // default, and false is returned from here.
        return alarmVoice;
    }

    /**
     * Flips the flag that getAlarmVoice reads for the same mode and index, and writes the new
     * value back into settingModel. An index with no case changes nothing. The two methods' tables
     * must stay in step, or a toggle would change a different flag from the one getAlarmVoice
     * reports.
     */
    public static void toggleAlarmVoice(AlarmSettingModel settingModel, int index) {

        // The mode is queried again here rather than passed in, so it must match the mode that was
        // in effect when the caller chose the index.
        if (DeviceUtils.isFullAlarmMode(BaseApplication.getInstance())) {
            switch (index) {
                case 0:
                    // Null or false becomes true, and true becomes false. The short-circuit ||
                    // stops before the unboxing when the value is null, so no NullPointerException
                    // can occur.
                    settingModel.asysVoice = settingModel.asysVoice == null || !settingModel.asysVoice;
                    break;
                case 1:
                    settingModel.vfvtaVoice = settingModel.vfvtaVoice == null || !settingModel.vfvtaVoice;
                    break;
                case 2:
                    // Example: if tacVoice is null, the first call sets it to true, a second call
                    // sets it to false, and getAlarmVoice then returns false.
                    settingModel.tacVoice = settingModel.tacVoice == null || !settingModel.tacVoice;
                    break;
                case 3:
                    settingModel.brdVoice = settingModel.brdVoice == null || !settingModel.brdVoice;
                    break;
                case 4:
                    settingModel.vtaVoice = settingModel.vtaVoice == null || !settingModel.vtaVoice;
                    break;
                case 5:
                    settingModel.vbrdVoice = settingModel.vbrdVoice == null || !settingModel.vbrdVoice;
                    break;
                case 6:
                    settingModel.nsvtVoice = settingModel.nsvtVoice == null || !settingModel.nsvtVoice;
                    break;
                case 7:
                    settingModel.vrtVoice = settingModel.vrtVoice == null || !settingModel.vrtVoice;
                    break;
                case 8:
                    settingModel.runVoice = settingModel.runVoice == null || !settingModel.runVoice;
                    break;
                case 9:
                    settingModel.cptVoice = settingModel.cptVoice == null || !settingModel.cptVoice;
                    break;
                case 10:
                    settingModel.mtiVoice = settingModel.mtiVoice == null || !settingModel.mtiVoice;
                    break;
                case 11:
                    settingModel.bgmVoice = settingModel.bgmVoice == null || !settingModel.bgmVoice;
                    break;
                case 12:
                    settingModel.tgmVoice = settingModel.tgmVoice == null || !settingModel.tgmVoice;
                    break;
                case 13:
                    settingModel.vpbVoice = settingModel.vpbVoice == null || !settingModel.vpbVoice;
                    break;
                case 14:
                    settingModel.iregVoice = settingModel.iregVoice == null || !settingModel.iregVoice;
                    break;
                case 15:
                    settingModel.afVoice = settingModel.afVoice == null || !settingModel.afVoice;
                    break;
                case 16:
                    settingModel.pasVoice = settingModel.pasVoice == null || !settingModel.pasVoice;
                    break;
                case 17:
                    settingModel.misVoice = settingModel.misVoice == null || !settingModel.misVoice;
                    break;
                case 18:
                    settingModel.pnsVoice = settingModel.pnsVoice == null || !settingModel.pnsVoice;
                    break;
                case 19:
                    settingModel.pnpVoice = settingModel.pnpVoice == null || !settingModel.pnpVoice;
                    break;
                case 20:
                    settingModel.pncVoice = settingModel.pncVoice == null || !settingModel.pncVoice;
                    break;
                case 21:
                    settingModel.stealertVoice = settingModel.stealertVoice == null || !settingModel.stealertVoice;
                    break;
                case 22:
                    settingModel.stdalertVoice = settingModel.stdalertVoice == null || !settingModel.stdalertVoice;
                    break;
                // Out-of-range indexes are ignored rather than rejected.
                default:
                    break;
            }
        } else {
            // Same seven-entry table as in getAlarmVoice; index 4, for instance, flips afVoice
            // here, while index 15 does so in full mode.
            switch (index) {
                case 0:
                    settingModel.tacVoice = settingModel.tacVoice == null || !settingModel.tacVoice;
                    break;
                case 1:
                    settingModel.brdVoice = settingModel.brdVoice == null || !settingModel.brdVoice;
                    break;
                case 2:
                    settingModel.vpbVoice = settingModel.vpbVoice == null || !settingModel.vpbVoice;
                    break;
                case 3:
                    settingModel.iregVoice = settingModel.iregVoice == null || !settingModel.iregVoice;
                    break;
                case 4:
                    settingModel.afVoice = settingModel.afVoice == null || !settingModel.afVoice;
                    break;
                case 5:
                    settingModel.pasVoice = settingModel.pasVoice == null || !settingModel.pasVoice;
                    break;
                case 6:
                    settingModel.misVoice = settingModel.misVoice == null || !settingModel.misVoice;
                    break;
            }
        }
    }
}
