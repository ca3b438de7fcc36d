/*
 * Holds fixed lookup tables keyed by eight-digit date strings and answers lookups against them.
 * The static initializer fills all the tables once, on first use of the class. Festival and
 * solar-term names end up in one map, which getFestivalName reads. getDayHint prefers the advice
 * text for a key and falls back to a line built from that name. Off-day and work-day checks are
 * exact string matches against two lists, and the work-day list also takes in every off day, so
 * the fill methods must run in the order the initializer gives.
 */
package app.calendar.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hardcoded calendar data for 2019-2020.
 * Provides festival and solar term names, daily hints, and off/work day lists.
 */
public class CalendarData2 {
    /**
     * Hint text per key, read first by getDayHint; a key may have text here without any festival
     * or solar-term name.
     */
    private static HashMap<String, String> adviceByDate = new HashMap<String, String>();
    /**
     * Filled by fillOffDays and then copied whole into workDays.
     */
    private static ArrayList<String> offDays = new ArrayList<String>();
    /**
     * Listed work days followed by a copy of every off day, so once initialization ends it
     * contains every entry of offDays.
     */
    private static ArrayList<String> workDays = new ArrayList<String>();
    private static HashMap<Long, String> nameByMillis = new HashMap<Long, String>();
    /**
     * After fillFestivals this also holds every solar term, and on a shared key the solar-term
     * name replaces the festival name.
     */
    private static HashMap<String, String> festivalNames = new HashMap<String, String>();
    /**
     * Read only as the source of the putAll at the end of fillFestivals.
     */
    private static HashMap<String, String> solarTermNames = new HashMap<String, String>();

    static {
        fillFestivals();
        fillAdvice();
        // fillOffDays has to run before fillWorkDays: workDays copies offDays at the moment of the
        // addAll, so with the order swapped the copy would be empty and isWorkDay would miss every
        // off day.
        fillOffDays();
        fillWorkDays();
    }

    /**
     * Fills the festival map, then merges the solar terms into it; the merge must stay last so
     * solar-term names win on shared keys.
     */
    private static void fillFestivals() {
        // --- Festivals ---
        festivalNames.put("20191001", "国庆节");
        festivalNames.put("20191007", "重阳节");
        festivalNames.put("20191101", "万圣节");
        festivalNames.put("20191128", "感恩节");
        festivalNames.put("20191225", "圣诞节");
        festivalNames.put("20200102", "腊八节");
        festivalNames.put("20200117", "小年");
        festivalNames.put("20200124", "除夕");
        festivalNames.put("20200125", "春节");
        festivalNames.put("20200208", "元宵节");
        festivalNames.put("20200214", "情人节");
        festivalNames.put("20200224", "龙抬头");
        festivalNames.put("20200307", "女生节");
        festivalNames.put("20200308", "妇女节");
        festivalNames.put("20200312", "植树节");
        festivalNames.put("20200401", "愚人节");
        festivalNames.put("20200501", "劳动节");
        festivalNames.put("20200510", "母亲节");
        festivalNames.put("20200601", "儿童节");
        // This key is also a solar term (夏至), and the putAll at the end overwrites this entry, so
        // getFestivalName returns 夏至 for it.
        festivalNames.put("20200621", "父亲节");
        festivalNames.put("20200625", "端午节");
        festivalNames.put("20200701", "建党节");
        festivalNames.put("20200801", "建军节");
        festivalNames.put("20200902", "中元节");
        festivalNames.put("20200910", "教师节");
        festivalNames.put("20201001", "国庆节");
        festivalNames.put("20201025", "重阳节");
        festivalNames.put("20201101", "万圣节");
        festivalNames.put("20201126", "感恩节");
        festivalNames.put("20201225", "圣诞节");
        // Entries need not be in date order, since HashMap lookups depend only on the key.
        festivalNames.put("20191111", "双11");
        festivalNames.put("20191212", "双12");
        festivalNames.put("20201111", "双11");
        festivalNames.put("20201212", "双12");

        // --- Solar Terms (Jieqi) ---
        solarTermNames.put("20191008", "寒露");
        solarTermNames.put("20191024", "霜降");
        solarTermNames.put("20191108", "立冬");
        solarTermNames.put("20191122", "小雪");
        solarTermNames.put("20191207", "大雪");
        solarTermNames.put("20191222", "冬至");
        solarTermNames.put("20200106", "小寒");
        solarTermNames.put("20200120", "大寒");
        solarTermNames.put("20200204", "立春");
        solarTermNames.put("20200219", "雨水");
        solarTermNames.put("20200305", "惊蛰");
        solarTermNames.put("20200320", "春分");
        solarTermNames.put("20200404", "清明");
        solarTermNames.put("20200419", "谷雨");
        solarTermNames.put("20200505", "立夏");
        solarTermNames.put("20200520", "小满");
        solarTermNames.put("20200605", "芒种");
        // Shares its key with 父亲节 in festivalNames; this name is the one kept after the merge.
        solarTermNames.put("20200621", "夏至");
        solarTermNames.put("20200706", "小暑");
        solarTermNames.put("20200722", "大暑");
        solarTermNames.put("20200807", "立秋");
        solarTermNames.put("20200822", "处暑");
        solarTermNames.put("20200907", "白露");
        solarTermNames.put("20200922", "秋分");
        solarTermNames.put("20201008", "寒露");
        solarTermNames.put("20201023", "霜降");
        solarTermNames.put("20201107", "立冬");
        solarTermNames.put("20201122", "小雪");
        solarTermNames.put("20201207", "大雪");
        solarTermNames.put("20201221", "冬至");

        // Combine solar terms into festival names
        festivalNames.putAll(solarTermNames);
    }

    /**
     * Keys here overlap festivals and solar terms only in part: "20200101" and "20200328" have
     * text but no name, while "20191001" has a name but no text, so getDayHint falls back to the
     * name for it.
     */
    private static void fillAdvice() {
        // --- Solar term advice and festival greetings ---
        adviceByDate.put("20191008",
                "平衡饮食并滋阴润肺为宜，警惕心肺血管病。");
        adviceByDate.put("20191024",
                "宜食豆芽，红薯，南瓜等食物，防腹部受凉。");
        adviceByDate.put("20191108",
                "防御寒冷对人体的侵袭，进食热量高的膳食。");
        adviceByDate.put("20191122",
                "吃祛寒食物，如鸡肉羊肉汤，常开门窗通风。");
        adviceByDate.put("20191207",
                "保证身体充足的钙源，让冬天过得暖洋洋。");
        adviceByDate.put("20191222",
                "药膳加入黄芪、桂圆等，外出保护头手脚。");
        adviceByDate.put("20191128",
                "陪伴是最长情的告白，感谢一路有你~");
        adviceByDate.put("20191225",
                "圣诞节，愿大家平平安安，幸福快乐");
        adviceByDate.put("20200101", "一年之初，邮你开始");
        adviceByDate.put("20200102", "腊八就喝腊八粥，保养脾胃养生优");
        adviceByDate.put("20200117", "小年大祝福，邮你真幸福");
        adviceByDate.put("20200124", "除夕团圆夜，幸福千万家");
        adviceByDate.put("20200125", "新年新气象，189邮箱祝您新春大吉~");
        adviceByDate.put("20200208", "炸元宵，煮汤圆，团团又圆圆");
        adviceByDate.put("20200307",
                "窈窕淑女，君子好逑，因你世界才美丽");
        adviceByDate.put("20200308",
                "189邮箱提醒您，对伟大的她说“我爱你”");
        adviceByDate.put("20200312", "环保邮你，生活美好");
        adviceByDate.put("20200328", "关灯一小时，保护家园从大家做起~");
        adviceByDate.put("20200501", "致亲爱的大家，您们辛苦了");
        adviceByDate.put("20200510",
                "妈妈是最动听的词汇，愿天下母亲身体健康");
        // The same key is put again further down with other text, and that later put replaces this
        // one, so getDayHint returns the later text.
        adviceByDate.put("20200621",
                "你养我小，我养你老，祝所有父亲节日快乐");
        adviceByDate.put("20200910",
                "三尺讲台，四季桃李，老师，您辛苦了");
        adviceByDate.put("20201001", "中秋团圆夜，人月两团圆");
        adviceByDate.put("20201126",
                "陪伴是最长情的告白，感谢一路有你~");
        adviceByDate.put("20201225",
                "圣诞节，愿大家平平安安，幸福快乐");
        adviceByDate.put("20200106",
                "适当进食补温食物，运动前需充分热身。");
        adviceByDate.put("20200120", "饮食不宜过咸，早晚开窗通风。");
        adviceByDate.put("20200204",
                "宜吃辛发之物油菜、梨、桂圆，早睡早起。");
        adviceByDate.put("20200219",
                "调养脾胃，注意添衣变化，预防感冒。");
        adviceByDate.put("20200305",
                "可食菠菜、芦荟养生，预防上呼吸道感染。");
        adviceByDate.put("20200320",
                "注意养肝，多食核桃、大枣、能补肝益肾。");
        adviceByDate.put("20200404",
                "多食蔬菜，水果，适当运动，增强体质。");
        adviceByDate.put("20200419",
                "多食益肝补肾的食物，以顺应阴阳的变化。");
        adviceByDate.put("20200505",
                "饮食清淡，富含维生素食物为主，调养精神。");
        adviceByDate.put("20200520",
                "吃绿豆、丝瓜等清热利湿食物，勿贪凉饮冷。");
        adviceByDate.put("20200605",
                "清淡、质软、易消化为主，注意卫生防蚊虫。");
        // Replaces the text put earlier for this key.
        adviceByDate.put("20200621",
                "多吃绿豆、牛肉、鲫鱼、梨等，需早晚锻炼。");
        adviceByDate.put("20200706",
                "不吃隔夜久放食物，常开窗，保持空气新鲜。");
        adviceByDate.put("20200722",
                "以薏仁小豆，绿豆百合粥等保健，预防中暑。");
        adviceByDate.put("20200807",
                "天气变凉，多食酸味果蔬，滋阴润肺为宜。");
        adviceByDate.put("20200822",
                "多吃银耳、百合、莲子等清热安神的食物。");
        adviceByDate.put("20200907", "多饮水，保持心境平和。");
        adviceByDate.put("20200922",
                "多吃百合，秋梨等养阴润燥食物，常运动。");
        adviceByDate.put("20201008",
                "平衡饮食并滋阴润肺为宜，警惕心肺血管病。");
        adviceByDate.put("20201023",
                "宜食豆芽，红薯，南瓜等食物，防腹部受凉。");
        adviceByDate.put("20201107",
                "防御寒冷对人体的侵袭，进食热量高的膳食。");
        adviceByDate.put("20201122",
                "吃祛寒食物，如鸡肉羊肉汤，常开门窗通风。");
        adviceByDate.put("20201207",
                "保证身体充足的钙源，让冬天过得暖洋洋。");
        adviceByDate.put("20201221",
                "药膳加入黄芪、桂圆等，外出保护头手脚。");
        adviceByDate.put("20191111", "双11全球狂欢节");
        adviceByDate.put("20191212", "1212年度盛典");
        adviceByDate.put("20201111", "双11全球狂欢节");
        adviceByDate.put("20201212", "1212年度盛典");
    }

    /**
     * Ends by appending every off day, so isWorkDay is true for both listed work days and off
     * days; a caller has to check isOffDay to tell them apart.
     */
    private static void fillWorkDays() {
        workDays.add("20190929");
        workDays.add("20191012");
        workDays.add("20200119");
        workDays.add("20200201");
        workDays.add("20200426");
        workDays.add("20200509");
        workDays.add("20200628");
        workDays.add("20200927");
        workDays.add("20201010");
        workDays.addAll(offDays);
    }

    /**
     * Keys are compared with String.equals in isOffDay, so each must use the same eight-digit form
     * the callers pass.
     */
    private static void fillOffDays() {
        offDays.add("20190913");
        offDays.add("20190914");
        offDays.add("20190915");
        offDays.add("20191001");
        offDays.add("20191002");
        offDays.add("20191003");
        offDays.add("20191004");
        offDays.add("20191005");
        offDays.add("20191006");
        offDays.add("20191007");
        offDays.add("20200101");
        offDays.add("20200124");
        offDays.add("20200125");
        offDays.add("20200126");
        offDays.add("20200127");
        offDays.add("20200128");
        offDays.add("20200129");
        offDays.add("20200130");
        offDays.add("20200404");
        offDays.add("20200405");
        offDays.add("20200406");
        offDays.add("20200501");
        offDays.add("20200502");
        offDays.add("20200503");
        offDays.add("20200504");
        offDays.add("20200505");
        offDays.add("20200625");
        offDays.add("20200626");
        offDays.add("20200627");
        offDays.add("20201001");
        offDays.add("20201002");
        offDays.add("20201003");
        offDays.add("20201004");
        offDays.add("20201005");
        offDays.add("20201006");
        offDays.add("20201007");
        offDays.add("20201008");
    }

    /**
     * Linear ArrayList.contains scan using String.equals; a key in any other form, such as
     * "2019-10-01", or null gives false.
     */
    public static boolean isOffDay(String day) {
        return offDays.contains(day);
    }

    /**
     * Also true for every off day: "20191001" returns true here and in isOffDay, while "20190929"
     * is true only here.
     */
    public static boolean isWorkDay(String day) {
        return workDays.contains(day);
    }

    /**
     * Never returns null: missing or empty advice text falls back to "今天是" plus the festival or
     * solar-term name, and to an empty string when there is no name either.
     */
    public static String getDayHint(String date) {
        String advice = adviceByDate.get(date);
        String festival = getFestivalName(date);

        if (TextUtils.isEmpty(advice)) {
            // Example: "20191001" has no advice but the name 国庆节, so the result is "今天是国庆节"; a key
            // found in neither map gives "".
            if (!TextUtils.isEmpty(festival)) {
                advice = "今天是" + festival;
            } else {
                advice = "";
            }
        }
        return advice;
    }

    /**
     * Returns null for a key with no entry; solar terms count here because they were merged into
     * the same map.
     */
    public static String getFestivalName(String date) {
        return festivalNames.get(date);
    }

    public static String getNameByTime(long millis) {
        return nameByMillis.get(millis);
    }
}
