/*
 * Holds a fixed catalog of menu entries, each tying a number, a view id, a page address, a key and
 * a title. The constructor fills entries once, and the lookups scan it in insertion order.
 * loadPrivateItems rebuilds privateEntries as the subset whose boolean preference, named
 * isPrivate_ plus the entry key, is true. privateEntries reflects those flags only as of the last
 * such call.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.ArrayList;

import kr.go.nema.disasteralert_new.R;

public class MenuRegistry
{
    /**
     * Order of addition is list order, and getIds, getUrlById and loadPrivateItems all walk it
     * front to back.
     */
    public ArrayList<MenuEntry> entries = new ArrayList<>();
    /**
     * Holds references to the same objects as entries, not copies, and stays empty until
     * loadPrivateItems runs.
     */
    public ArrayList<MenuEntry> privateEntries = new ArrayList<>();

    public MenuRegistry()
    {
        // initEntries only appends, so a second call would add every entry again, and getUrlById
        // would still return the earlier copy.
        initEntries();
    }

    /**
     * Counts every catalog entry, not the private subset.
     */
    public int getSize() {
        return entries.size();
    }

    /**
     * Returns the list itself, so changes a caller makes show up in getSize, getIds and
     * getUrlById.
     */
    public ArrayList<MenuEntry> getItems() {
        return entries;
    }

    /**
     * The view ids of the menu buttons, in list order.
     */
    public ArrayList<Integer> getIds()
    {
        // A new list is built on each call, so callers may change it freely.
        ArrayList<Integer> ids = new ArrayList<>();
        for (MenuEntry item : entries)
        {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * The page of the menu button with that view id. Linear scan that returns the first match. An
     * unknown id yields "" rather than null.
     */
    public String getUrlById(int id)
    {
        for (MenuEntry item : entries)
        {
            if (id == item.id)
            {
                // A match can itself return "": the entry numbered 13 has an empty address, so the
                // result alone does not show whether the id was found.
                return item.url;
            }
        }
        return "";
    }

    /**
     * Returns the live list that loadPrivateItems clears and refills, so a held reference sees the
     * next rebuild.
     */
    public ArrayList<MenuEntry> getPrivateItems() {
        return privateEntries;
    }

    /**
     * The content and order of the catalog come only from the sequence of calls below. The leading
     * numbers play no part in any lookup here.
     */
    public final void initEntries()
    {
        entries.add(new MenuEntry(
                0,
                R.id.icon_01_01,
                "http://mepv2.safekorea.go.kr/weather/showWeatherList.do",
                "icon_01_01",
                "기상정보"
        ));

        // Several entries share this path and differ only in the disasterSecondType value, here
        // DIST_ACC_7, so changing the path affects all of them.
        entries.add(new MenuEntry(
                1,
                R.id.icon_01_02,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_7",
                "icon_01_02",
                "태풍"
        ));

        // The leading number jumps from 1 to 7 here, so list position cannot be derived from that
        // number.
        entries.add(new MenuEntry(
                7,
                R.id.icon_01_08,
                "http://mepv2.safekorea.go.kr/heatwave/showHeatwaveReport.do",
                "icon_01_08",
                "폭염"
        ));

        entries.add(new MenuEntry(
                8,
                R.id.icon_01_09,
                "http://mepv2.safekorea.go.kr/water/showRainInfoList.do",
                "icon_01_09",
                "하천·강우"
        ));

        entries.add(new MenuEntry(
                9,
                R.id.icon_01_10,
                "http://mepv2.safekorea.go.kr/landslide/showPredictionList.do",
                "icon_01_10",
                "산사태"
        ));

        // Resource names do not follow the leading number: 42 uses icon_01_17 while 43 uses
        // icon_01_12.
        entries.add(new MenuEntry(
                42,
                R.id.icon_01_17,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_6",
                "icon_01_17",
                "지진"
        ));

        entries.add(new MenuEntry(
                43,
                R.id.icon_01_12,
                "http://mepv2.safekorea.go.kr/steepIncline/showInclineInfoList.do",
                "icon_01_12",
                "급경사지"
        ));

        entries.add(new MenuEntry(
                44,
                R.id.icon_01_13,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_5",
                "icon_01_13",
                "헤파리"
        ));

        entries.add(new MenuEntry(
                45,
                R.id.icon_01_14,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_4",
                "icon_01_14",
                "적조"
        ));

        entries.add(new MenuEntry(
                46,
                R.id.icon_01_15,
                "http://mepv2.safekorea.go.kr/drought/showDroughtList.do",
                "icon_01_15",
                "가뭄"
        ));

        entries.add(new MenuEntry(
                47,
                R.id.icon_01_16,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_8",
                "icon_01_16",
                "황사"
        ));

        // Number 10 comes after 47 in the list, so ordering by number would differ from display
        // order.
        entries.add(new MenuEntry(
                10,
                R.id.icon_01_11,
                "http://mepv2.safekorea.go.kr/weather/showFineDust.do",
                "icon_01_11",
                "미세먼지"
        ));

        // This entry carries an empty address string. Whatever opens entries cannot assume an
        // address is present.
        entries.add(new MenuEntry(
                13,
                R.id.icon_02_04,
                "",
                "icon_02_04",
                "감염병"
        ));

        // The query values are not tied to the leading numbers: entry 14 passes DIST_ACC_12.
        entries.add(new MenuEntry(
                14,
                R.id.icon_02_05,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_12",
                "icon_02_05",
                "가축전염병"
        ));

        entries.add(new MenuEntry(
                15,
                R.id.icon_02_06,
                "http://mepv2.safekorea.go.kr/disaster/showAccidentList.do?disasterSecondType=DIST_ACC_1",
                "icon_02_06",
                "가스"
        ));

        entries.add(new MenuEntry(
                17,
                R.id.icon_02_08,
                "http://mepv2.safekorea.go.kr/forestFires/showForestFiresList.do",
                "icon_02_08",
                "산불"
        ));

        // The "\n" in this title splits the label over two lines.
        entries.add(new MenuEntry(
                18,
                R.id.icon_03_04,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_1",
                "icon_03_04",
                "민방위\n대피시설"
        ));

        // Facility entries share the showList.do path and differ by facilityType. Those values are
        // not in entry order, as FTL_15 follows FTL_1.
        entries.add(new MenuEntry(
                19,
                R.id.icon_03_10,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_15",
                "icon_03_10",
                "지진옥외\n대피장소"
        ));

        entries.add(new MenuEntry(
                20,
                R.id.icon_03_11,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_16",
                "icon_03_11",
                "지진해일\n긴급대피장소"
        ));

        // The two rest-area entries use their own paths with a facilityType value, not the shared
        // showList.do path.
        entries.add(new MenuEntry(
                21,
                R.id.icon_03_05,
                "http://mepv2.safekorea.go.kr/facility/showListForHeatwaveRestarea.do?facilityType=FTL_14",
                "icon_03_05",
                "무더위쉼터"
        ));

        entries.add(new MenuEntry(
                22,
                R.id.icon_03_13,
                "http://mepv2.safekorea.go.kr/facility/showListForColdwaveRestarea.do?facilityType=FTL_19",
                "icon_03_13",
                "한파쉼터"
        ));

        entries.add(new MenuEntry(
                23,
                R.id.icon_03_14,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_18",
                "icon_03_14",
                "미세먼지쉼터"
        ));

        entries.add(new MenuEntry(
                24,
                R.id.icon_03_06,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_5",
                "icon_03_06",
                "임시주거시설"
        ));

        entries.add(new MenuEntry(
                25,
                R.id.icon_03_03,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_2",
                "icon_03_03",
                "응급의료센터"
        ));

        entries.add(new MenuEntry(
                26,
                R.id.icon_03_01,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_3",
                "icon_03_01",
                "병원"
        ));

        entries.add(new MenuEntry(
                27,
                R.id.icon_03_02,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_4",
                "icon_03_02",
                "약국"
        ));

        entries.add(new MenuEntry(
                28,
                R.id.icon_03_12,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_17",
                "icon_03_12",
                "혈액원"
        ));

        entries.add(new MenuEntry(
                29,
                R.id.icon_03_07,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_7",
                "icon_03_07",
                "소방서"
        ));

        entries.add(new MenuEntry(
                30,
                R.id.icon_03_08,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_6",
                "icon_03_08",
                "경찰서"
        ));

        entries.add(new MenuEntry(
                31,
                R.id.icon_03_09,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_10",
                "icon_03_09",
                "해양경찰서"
        ));

        entries.add(new MenuEntry(
                32,
                R.id.icon_03_15,
                "http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_20",
                "icon_03_15",
                "화학사고 대피장소"
        ));

        // This entry uses a different host over https, so a change to the shared host prefix must
        // leave it alone.
        entries.add(new MenuEntry(
                33,
                R.id.icon_03_16,
                "https://fd.forest.go.kr/m/lndsl/MobileWeb9.mdo",
                "icon_03_16",
                "산사태대피소"
        ));

        // From here each entry has its own path, and only number 35 carries a query value.
        entries.add(new MenuEntry(
                34,
                R.id.icon_04_01,
                "http://mepv2.safekorea.go.kr/civilDefenseEducation/showList.do",
                "icon_04_01",
                "민방위교육"
        ));

        entries.add(new MenuEntry(
                35,
                R.id.icon_04_02,
                "http://mepv2.safekorea.go.kr/traffic/showList.do?type=TRAFFIC_INFO_ACCIDENT",
                "icon_04_02",
                "교통정보"
        ));

        entries.add(new MenuEntry(
                36,
                R.id.icon_04_03,
                "http://mepv2.safekorea.go.kr/waterPlay/showSafetyMenualList.do",
                "icon_04_03",
                "물놀이정보"
        ));

        entries.add(new MenuEntry(
                37,
                R.id.icon_04_04,
                "http://mepv2.safekorea.go.kr/nationalPark/showMap.do",
                "icon_04_04",
                "산행정보"
        ));

        entries.add(new MenuEntry(
                38,
                R.id.icon_04_05,
                "http://mepv2.safekorea.go.kr/fireInfomation/showConditionList.do",
                "icon_04_05",
                "소방정보"
        ));

        entries.add(new MenuEntry(
                39,
                R.id.icon_04_06,
                "http://mepv2.safekorea.go.kr/ocean/showWeatherList.do",
                "icon_04_06",
                "수상레저"
        ));

        entries.add(new MenuEntry(
                40,
                R.id.icon_04_11,
                "http://mepv2.safekorea.go.kr/earthquake/showList_earthquake.html",
                "icon_04_11",
                "지진에 안전한 우리집"
        ));

        // Like the https entry above, this address is on a separate host outside the shared
        // prefix.
        entries.add(new MenuEntry(
                41,
                R.id.icon_04_12,
                "http://m.kma.go.kr/m/forecast/forecast_03.jsp",
                "icon_04_12",
                "생활기상"
        ));
    }

    /**
     * Rebuilds privateEntries in catalog order. For an entry whose key is K, the flag read is
     * isPrivate_K. A missing flag counts as false, so with no saved flags the private list ends up
     * empty. preferences must be non-null.
     */
    public void loadPrivateItems(SharedPreferences preferences)
    {
        // Clearing first keeps repeated calls from piling up duplicates.
        privateEntries.clear();

        for (MenuEntry entry : entries)
        {
            // The prefix must match the name used wherever these flags are written, or every entry
            // reads as not private.
            if (preferences.getBoolean("isPrivate_" + entry.key, false))
            {
                privateEntries.add(entry);
            }
        }
    }
}
