/*
 * Turns whitespace-separated text for an ECG recording into model objects: an event list, an OSA
 * summary and an HRV summary. Each parser splits the text into lines on "\n" and each line on
 * single spaces, then converts the fields by position with Short, Integer or Float parsing. Any
 * failure, whether null input, a non-numeric field or a line that is too short, is caught, logged
 * and turned into a null result, so callers must check for null rather than catch.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;

import java.util.ArrayList;
import java.util.List;

public class EcgFileParser {

    public static String TAG = "EcgUtils";

    /**
     * Only lines with exactly four fields become events: "1 100 200 0" gives type 1, offsets 100
     * and 200 and edit flag 0. Lines with other field counts, including an empty trailing line,
     * are skipped, but one bad number discards the whole list.
     */
    public static List<EcgRecordEvent> parseEcgEvents(String ecgEvents){

        try {
            List<EcgRecordEvent> eventList = new ArrayList<>();
            String[] lines = ecgEvents.split("\n");
            if(lines!=null&& lines.length>0){
                for(int i=0;i<lines.length;i++) {
                    String[] nums = lines[i].split(" ");
                    if (nums != null && nums.length == 4) {
                        EcgRecordEvent event = new EcgRecordEvent();
                        event.setEventtype(Short.valueOf(nums[0]));
                        event.setInitoffset(Integer.valueOf(nums[1]));
                        event.setTermoffset(Integer.valueOf(nums[2]));
                        event.setEditflag(Short.valueOf(nums[3]));
                        eventList.add(event);
                    }
                }
            }
            return eventList;
        }catch (Exception e) {
            Log.e(TAG,"Parse OSA file exception "+e.getMessage());
            LogUtil.logEvent(EcgFileParser.class, "", "", "Parse OSA file exception " + e.getMessage());
        }
        return null;
    }

    public static OSAModel parseOsa(String osa){

        try {
            OSAModel osaModel = new OSAModel();
            String[] lines = osa.split("\n");
            String[] head = lines[0].split(" ");
            osaModel.setEcgId(Integer.valueOf(head[0]));
            osaModel.setAHI(Integer.valueOf(head[1]));
            int  recordCount = Integer.valueOf(head[2]);
            osaModel.setRecordCount(recordCount);
            int countByHour = Integer.valueOf(head[3]);
            osaModel.setCountByHour(countByHour);
            // A count of zero leaves the matching lists unset on the model rather than empty.
            if (recordCount > 0) {
                List<Integer> beginPos = new ArrayList<Integer>();
                List<Integer> endPos = new ArrayList<Integer>();
                for (int i = 0; i < recordCount; i++) {

                    String[] record = lines[i + 1].split(" ");
                    beginPos.add(Integer.valueOf(record[1]));
                    endPos.add(Integer.valueOf(record[2]));

                }
                osaModel.setBeginPos(beginPos);
                osaModel.setEndPos(endPos);
            }
            if (countByHour > 0) {
                List<String> date = new ArrayList<String>();
                List<Integer> ahi = new ArrayList<Integer>();
                for (int i = 0; i < countByHour; i++) {
                    String[] record = lines[recordCount + 1 + i].split(" ");
                    date.add(record[0]);
                    ahi.add(Integer.valueOf(record[1]));
                }
                osaModel.setDate(date);
                osaModel.setAhi(ahi);
            }
            Log.i(TAG, osaModel.toString());
            return osaModel;
        }catch (Exception e) {
            Log.e(TAG,"Parse OSA file exception "+e.getMessage());
            LogUtil.logEvent(EcgFileParser.class, "", "", "Parse OSA file exception " + e.getMessage());
        }
        return null;
    }


    /**
     *  3688 255 214 114 454.715332 129.624817 42.669251 48.034428 10.685029 4.678038 7.119503 1.554504 0.000000 0.000000 0.000000 0.000000 0.000000 0.000000
     *
     *	3688 	Ecg 		文件 ECGID
     *	255 	ChangeIdx	Ecg 文件长度
     *	214 	份数 Ecg	文件记录数
     *	114 	压力指数	压力指数  还是 评分？
     *	454.715332	NN_RR	最长连续窦性 RR 间期时间
     *	129.624817	AVNN	窦性 RR 间期平均时间
     *	42.669251	SDNN	窦性 RR 间期标准差
     *	48.034428	SDANN	窦性 RR 间期平均值标准差
     *	10.685029	SDNNIDX
     *	4.678038	rMSSD	相邻窦性 RR 间期之差的均方根
     *	7.119503	pNN20	窦性 RR 间期之差大于 0.02s 的比例
     *	1.554504	pNN50	窦性 RR 间期之差大于 0.05s 的比例
     *	0.000000	TOT_PWR	总功率谱
     *	0.000000	ULF_PWR	ULF 频段功率谱
     *	0.000000	VLF_PWR	VLF 频段功率谱
     *	0.000000	LF_PWR	LF 频段功率谱
     *	0.000000	HF_PWR	HF 频段功率谱
     *	0.000000	LF_HF	LF_HF
     */
    public static HRVModel parseHrv(String hrv){

        try {
            HRVModel hrvModel = new HRVModel();
            String[] lines = hrv.split("\n");
            // With fewer than two lines no field is set, and an empty model, not null, is
            // returned.
            if(lines.length>=2) {
                // 首行与末行拼接后按空格拆分
                String[] paras = (lines[0] + " " + lines[lines.length - 1]).split(" ");
                hrvModel.setEcgId(Integer.valueOf(paras[0]));
                hrvModel.setRecordCount(Integer.valueOf(paras[1]));
                hrvModel.setNumber(Integer.valueOf(paras[2]));
                hrvModel.setPressureIndex(Float.valueOf(paras[3]));
                hrvModel.setNN_RR(Float.valueOf(paras[4]));
                hrvModel.setAVNN(Float.valueOf(paras[5]));
                hrvModel.setSDNN(Float.valueOf(paras[6]));
                hrvModel.setSDANN(Float.valueOf(paras[7]));
                hrvModel.setSDNNIDX(Float.valueOf(paras[8]));
                hrvModel.setrMSSD(Float.valueOf(paras[9]));
                hrvModel.setpNN20(Float.valueOf(paras[10]));
                hrvModel.setpNN50(Float.valueOf(paras[11]));
                hrvModel.setTOT_PWR(Float.valueOf(paras[12]));
                hrvModel.setULF_PWR(Float.valueOf(paras[13]));
                hrvModel.setVLF_PWR(Float.valueOf(paras[14]));
                hrvModel.setLF_PWR(Float.valueOf(paras[15]));
                hrvModel.setHF_PWR(Float.valueOf(paras[16]));
                hrvModel.setLF_HF(Float.valueOf(paras[17]));
            }
            Log.i(TAG, hrvModel.toString());
            return hrvModel;
        }catch (Exception e) {
            Log.e(TAG,"Parse HRV file exception "+e.getMessage());
            LogUtil.logEvent(EcgFileParser.class, "", "", "Parse HRV file exception " + e.getMessage());
        }
        return null;
    }
}
