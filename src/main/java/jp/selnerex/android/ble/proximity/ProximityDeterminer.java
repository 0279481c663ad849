/*
 * Classifies a beacon's distance as Immediate, Near, Far or Unknown from a received RSSI.
 * reportTxPowerLevel records a transmit power for a device under its uppercased address and under
 * a variant with the first octet's top two bits set. determine looks that value up. With no entry,
 * it compares RSSI against the beacon's measured power directly. With an entry, it computes path
 * loss as power minus RSSI and compares it against per-model thresholds, each shifted by a
 * measured-power offset. The thresholds come from a JSON string built at class load; it is
 * reparsed on each call and matched exactly, ignoring case, against Build.MODEL, falling back to a
 * standard table.
 */
package jp.selnerex.android.ble.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.selnerex.android.ble.beacon.Beacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLEのビーコンとの物理的距離を算出するクラスです<br>
 * 各Androidデバイスに応じた距離を算出するためのパスロスのテーブルを保持しています<br>
 */
public class ProximityDeterminer {

    /**
     * RSSIから距離を算出する際に使用するTxPowerLevelのデータを保持するマップです<br>
     * BluetoothDeviceのアドレスをキーにもち、値として任意のTxPowerLevelを持っています<br>
     */
    private static Map<String, Byte> sTxPowerLevelMap = new ConcurrentHashMap<String, Byte>();

    /**
     * パスロステーブルの文字列です<br>
     * 各要素の値の意味は以下のとおりです<br>
     * <ol>
     *  <li>端末の名称(Build.MODEL)</li>
     *  <li>IMMEDIATEとNEARの境界値</li>
     *  <li>NEARとFARの境界値</li>
     *  <li>FARとUNKNOWNの境界値</li>
     * </ol>
     *
     * <h1>補足</h1><br>
     * 上記の「境界値」とはTxPowerLevel - RSSIの値を指します<br>
     */
    private static final String PATHLOSS_TABLE = "{"
            + "\"Table\":["
            + createTable("302HW",         48,   68,   94)
            + createTable("304SH",         47,   67,   93)
            + createTable("305SH",         57,   77,  103)
            + createTable("401SO",         59,   74,  100)
            + createTable("402SH",         50,   77,  103)
            + createTable("6050F",         64,   83,  109)
            + createTable("AST21",         54,   74,  100)
            + createTable("CP-F50ak",      70,   90,  116)
            + createTable("F-02G",         60,   77,  103)
            + createTable("F-03G",         60,   75,  101)
            + createTable("F-05F",         52,   72,   98)
            + createTable("F-06F",         54,   74,  100)
            + createTable("FT142D",        53,   73,   99)
            + createTable("GT-I9505G",     50,   70,   96)
            + createTable("HTL23",         51,   71,   97)
            + createTable("HUAWEI G6-L22", 63,   83,  109)
            + createTable("HUAWEI P7-L10", 54,   74,  100)
            + createTable("K00Y",          57,   78,  104)
            + createTable("K010",          49,   69,   95)
            + createTable("K011",          45,   65,   91)
            + createTable("K014",          50,   70,   96)
            + createTable("KYY23",         52,   72,   98)
            + createTable("KYY24",         53,   73,   99)
            + createTable("Lenovo B8080-F",56,   76,  101)
            + createTable("LG-D620",       54,   74,  100)
            + createTable("Nexus 9",       48,   69,   95)
            + createTable("SC-01F",        58,   78,  104)
            + createTable("SC-01G",        58,   76,  102)
            + createTable("SC-02F",        45,   65,   91)
            + createTable("SC-02G",        63,   84,  110)
            + createTable("SC-03G",        50,   73,   99)
            + createTable("SC-04E",        51,   71,   97)
            + createTable("SC-04F",        61,   81,  107)
            + createTable("SCL22",         54,   74,  100)
            + createTable("SCL23",         60,   80,  106)
            + createTable("SCL24",         54,   74,  100)
            + createTable("SCT21",         60,   84,  110)
            + createTable("SH-01G",        65,   77,  103)
            + createTable("SH-02G",        66,   76,  102)
            + createTable("SH-04F",        48,   68,   94)
            + createTable("SH-06F",        55,   75,  101)
            + createTable("SHIELD Tablet", 47,   72,   98)
            + createTable("SHL25",         53,   73,   99)
            + createTable("SM-T700",       63,   83,  109)
            + createTable("SM-T800",       51,   71,   97)
            + createTable("SO-01G",        51,   67,   93)
            + createTable("SO-03F",        58,   78,  104)
            + createTable("SO-04F",        58,   78,  104)
            + createTable("SO-05F",        54,   74,  100)
            + createTable("SOL25",         57,   77,  103)
            + createTable("SOL26",         58,   72,   98)
            + createTable("SOT21",         52,   72,   98)
            + createTable("Venue 8 3840",  49,   69,   95)
            + createTable("ZTE Blade Vec 4G",59, 77,  103)
            + createTable("SHV-E300K",     52,   72,   98)
            + createTable("GT-I9500",      48,   68,   94)
            + createTable("SC-02E",        52,   75,  101)
            + createTable("LGL24",         54,   73,   99)
            + createTable("HUAWEI MT7-J1", 58,   78,  104)
            + createTable("Q5002",         59,   75,  101)
            + createTable("PC-TS508T1W",   53,   73,   99)
            + createTable("YOGA Tablet 2-830F" ,50,   72,   98)
            + createTable("KYV31",         56,   72,   98)
            + createTable("SHV31",         47,   68,   94)
            + createTable("KYL23",         47,   67,   93)
            + createTable("403SC",         52,   70,   96)
            + createTable("401SH",         52,   79,  105)
            + createTable("KCP01K",        47,   70,   96)
            + createTable("M01",           52,   72,   98)
            + createTable("KYV32",         54,   71,   97)
            + createTable("KYV33",         60,   82,  108)
            + createTable("SHF31",         60,   80,  106)
            + createTable("ASUS_T00P",     52,   71,   97)
            + createTable("Nexus 6",       68,   94,  120)
            + createTable("403HW",         50,   69,   95)
            + createTable("Nexus 4",       52,   73,   99)
            + createTable("Nexus 5",       52,   75,   101)
            + createTable("Nexus 7",       56,   78,   104)
            + createTable("302KC",         48,   69,   95) 
            + createTable("SO-02G",        44,   65,   91)
            + "]"
            + "}";

    /**
     * Fallback thresholds used when the local model has no row, or when the table cannot be read.
     */
    private static final String STANDARD_PATHLOSS_TABLE = "{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}";
    
    /**
     * 指定したRSSIから距離を算出します<br>
     *
     * @param device 距離を計測するBluetoothDevice
     * @param rssi 受信したRSSI
     * @param measuredPower ビーコンが通知するMeasured Power
     * @return 距離(<code>Beacon.Proximity</code>)
     */
    public static Beacon.Proximity determine(BluetoothDevice device, int rssi, int measuredPower) {
        
        // Uppercasing matches the key form that reportTxPowerLevel stores, so lookups do not
        // depend on the letter case of the address.
        final Byte powerLevel = sTxPowerLevelMap.get(device.getAddress().toUpperCase());
        if (powerLevel == null) {
        	// Without a reported power, only the RSSI margin over measured power is used. For
        	// example, with measuredPower -72: RSSI -60 gives 12, which is Immediate; RSSI -80
        	// gives -8, which is Near; RSSI -90 gives -18, which is Far. This branch never returns
        	// Unknown.
        	final int margin = rssi - measuredPower; 
            return 10 <= margin ? Beacon.Proximity.Immediate : 
                -10 <= margin ? Beacon.Proximity.Near : Beacon.Proximity.Far;
        }
        
        // Path loss in dB; for example, power -6 and RSSI -70 give 64.
        final int measuredDistance = powerLevel - rssi;
        // Shifts every threshold by how far the beacon's measured power departs from the default
        // for its power level.
        final int offset = getMeasuredPowerDifference(powerLevel, measuredPower);
        // The JSON is parsed on every call; a null table falls through to Unknown.
        final int[] table = getPathlossTable(getLocalPathlossTable());
        if (table != null) {
	        // Example using the standard table (53/73/99): power -6 with measuredPower -69 gives
	        // offset 0, and RSSI -70 gives path loss 64. That is above 53 but at most 73, so the
	        // result is Near.
	        if (measuredDistance <= table[0] + offset) {
	            return Beacon.Proximity.Immediate;
	        } else
	        if (measuredDistance <= table[1] + offset) {
	            return Beacon.Proximity.Near;
	        } else
	        if (measuredDistance <= table[2] + offset) {
	            return Beacon.Proximity.Far;
	        }
        }
        // Reached when path loss exceeds the far threshold plus offset, or when no table could be
        // read.
        return Beacon.Proximity.Unknown;
    }

    /**
     * TxPowerLevelに対応する既定のmeasuredPowerと、指定されたmeasuredPowerとの差を得ます<br>
     * 差は各境界値に加算されます<br>
     *
     * @param txPowerLevel ビーコンのTxPowerLevel
     * @param measuredPower ビーコンが通知するMeasured Power
     * @return 既定値とmeasuredPowerとの差(該当なしの場合は0)
     */
    private static  int getMeasuredPowerDifference(byte txPowerLevel, int measuredPower) {
        // Rows are ordered by ascending power threshold, each paired with the default measured
        // power for power levels up to that threshold.
        final int[][] defaultMeasuredPower = {
                { -18, -77 },
                { -14, -75 },
                { -10, -74 },
                {  -6, -69 },
                {  -2, -65 },
                {   2, -63 }
        };
        for (int i = 0; i < defaultMeasuredPower.length; ++i) {
            // The first row whose threshold is at least the power level wins. For example, power
            // -12 skips -18 and -14 and matches -10. With measuredPower -70, that returns -74 -
            // (-70) = -4, lowering each threshold by 4 dB.
            if (txPowerLevel <= defaultMeasuredPower[i][0]) {
               return defaultMeasuredPower[i][1] - measuredPower;
            }
        }
        // Power levels above 2 match no row, so no offset is applied.
        return 0;
    }

    /**
     * 指定したJSONオブジェクトからパスロステーブルの値を取得します<br>
     *
     * @param json JSONオブジェクト
     * @return パスロステーブルの値
     */
    private static int[] getPathlossTable(JSONObject json) {
        if (json == null) {
            return null;
        }

        // Only the first three slots are filled from the JSON; the fourth keeps -128 and is not
        // read by determine.
        int[] result = new int[4];
        result[0] = -128;
        result[1] = -128;
        result[2] = -128;
        result[3] = -128;
        try {
            result[0] = json.getInt("I");
            result[1] = json.getInt("N");
            result[2] = json.getInt("F");
        } catch (JSONException e) {
            // If any of I, N or F is missing or not an int, the whole table becomes null, which
            // determine maps to Unknown.
            result = null;
        }
        return result;
    }

    /**
     * デバイスのモデル(<code>android.os.Build.MODEL</code>)が 設定されたテーブル中に存在した場合、その端末情報が設定されたテーブルを取得します<br>
     * 存在しない場合は標準のテーブルを返します<br>
     *
     * @return パスロステーブル
     */
    private static JSONObject getLocalPathlossTable() {
        // The "a:" prefix mirrors the central value written by createTable, so a row matches only
        // when the whole model name is equal, ignoring case.
        final String central = String.format("a:%s", Build.MODEL);
        JSONObject result = null;
        try {
            JSONObject json = new JSONObject(PATHLOSS_TABLE);
            JSONArray table = json.getJSONArray("Table");

            // Linear scan that returns the first matching row; if a model name appeared twice,
            // only its first row would ever be used.
            for (int i = 0, n = table.length(); i < n; i++) {
                JSONObject tanmatsu = table.getJSONObject(i);
                String tanmatsuCentral = tanmatsu.getString("central");
                if (central.equalsIgnoreCase(tanmatsuCentral)) {
                    return tanmatsu.getJSONObject("pathloss");
                }
            }
        } catch (JSONException e) {
            // none action.
        }
        try {
            // Reached when no row matched or the table could not be read; null results only if the
            // fixed standard string fails to parse.
            JSONObject json = new JSONObject(STANDARD_PATHLOSS_TABLE);
            result = json.getJSONObject("pathloss");
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
    
    
    /**
     * ローカル側のデバイスの種別に合わせたパスロステーブルを作成します<br>
     *
     * @param model ローカル側のデバイスの機種名(モデル名)
     * @param immediate IMメディエイト/ニアの値
     * @param near ニア/ファーの値
     * @param far ファー/アンノウンの値
     * @return 作成した構文文字列
     */
    private static String createTable(String model, int immediate, int near, int far) {
        // Every row ends with a comma so the rows can be concatenated directly inside the array in
        // PATHLOSS_TABLE.
        return String.format(
                "{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},",
                model, immediate, near, far);
    }



    public static void reportTxPowerLevel(final BluetoothDevice device, final byte txPowerLevel) {
        
        String androidMac = device.getAddress().toUpperCase();
        
        // Assumes a colon-separated hex address; a first part that is not hex makes parseInt throw
        // NumberFormatException.
        String[] parts = androidMac.split(":");
        byte topOctet = (byte) Integer.parseInt(parts[0], 16);
        // Sets the top two bits of the first octet. For example, 0x12 | 0xC0 gives 0xD2; the
        // result is always at least 0xC0, so it prints as exactly two hex digits and the address
        // length is kept.
        byte modifiedTopBits = (byte) (topOctet | 0xc0);

        // Replaces only the first two hex characters, the first octet, giving for example
        // "D2:34:..." from "12:34:...".
        String bleMac = androidMac.replaceFirst("[0-9A-F]{2}", Integer.toHexString(modifiedTopBits & 0xff)).toUpperCase();

        // Both forms are stored so that determine finds the power under either address. When the
        // top bits are already set, the two keys are equal and the second put simply overwrites
        // the first.
        sTxPowerLevelMap.put(androidMac, txPowerLevel);
        sTxPowerLevelMap.put(bleMac, txPowerLevel);

    }
}
