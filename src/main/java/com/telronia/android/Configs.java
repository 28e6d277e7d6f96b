/*
 * Holds app-wide constants (a debug flag, the API base address, a download name, request codes,
 * login results, view positions, data types and intent extra keys) and three helpers. getProPath
 * builds the app's storage folder on external storage and creates it when needed. formatEcgState
 * and formatEcgAnalysis turn an integer code into a localized string read from the given Context's
 * resources. The class keeps no mutable state, so callers may use any member in any order.
 */
package com.telronia.android;

import android.content.Context;
import android.os.Environment;

import com.fenvovo.sg.jk.R;

import java.io.File;

/**
 * 配置文件
 */
public class Configs {

	// 调试开关
	public static final boolean isDebug = false;

	/**************************** WebService ****************************/
	// 服务器标识
	public static final String HTTP_URL = "http://www.healthportal.example/api/PortalApi.php?";
	

	/*************************** File Read/Write/Path *******************************/

	public static final String DOWNLOAD_FILE_NAME = "download";

	/**
	 * Builds external storage root + "healthportal" + "data". It creates the directories when the
	 * path is missing or is a regular file, ignores any exception, and returns the path whether or
	 * not the directory exists afterwards.
	 */
	public static String getProPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "healthportal"
				+ File.separator + "data";
		File file = new File(path);
		if (!file.exists() || file.isFile()) {
			try {
				file.mkdirs();
			} catch (Exception e) {

			}
		}
		return path;
	}

	/**
	 * Codes 1 to 14 map to the same-numbered id_ string. Every other value, such as 0, -1 or 15,
	 * falls to id_15.
	 */
	public static final String formatEcgState(int state, Context context) {

		switch (state) {
		case 1:
			return context.getString(R.string.id_1);

		case 2:
			return context.getString(R.string.id_2);
		case 3:
			return context.getString(R.string.id_3);
		case 4:
			return context.getString(R.string.id_4);
		case 5:
			return context.getString(R.string.id_5);
		case 6:
			return context.getString(R.string.id_6);
		case 7:
			return context.getString(R.string.id_7);
		case 8:
			return context.getString(R.string.id_8);
		case 9:
			return context.getString(R.string.id_9);
		case 10:
			return context.getString(R.string.id_10);
		case 11:
			return context.getString(R.string.id_11);
		case 12:
			return context.getString(R.string.id_12);
		case 13:
			return context.getString(R.string.id_13);
		case 14:
			return context.getString(R.string.id_14);
		default:
			return context.getString(R.string.id_15);
		}
	}

	/**
	 * Codes 1 to 10 and 13 to 18 map to the same-numbered ecg_analise string, 11 and 12 map to
	 * st_low and st_high, and 30 maps to ecg_analise19. Any other code, including 0 and 19 to 29,
	 * falls back to ecg_analise1, so it reads the same as code 1.
	 */
	public static final String formatEcgAnalysis(int state, Context context) {
		
		switch (state) {
		case 1:
			return context.getString(R.string.ecg_analise1);

		case 2:
			return context.getString(R.string.ecg_analise2);
		case 3:
			return context.getString(R.string.ecg_analise3);
		case 4:
			return context.getString(R.string.ecg_analise4);
		case 5:
			return context.getString(R.string.ecg_analise5);
		case 6:
			return context.getString(R.string.ecg_analise6);
		case 7:
			return context.getString(R.string.ecg_analise7);
		case 8:
			return context.getString(R.string.ecg_analise8);
		case 9:
			return context.getString(R.string.ecg_analise9);
		case 10:
			return context.getString(R.string.ecg_analise10);
		case 11:
			return context.getString(R.string.st_low);
		case 12:
			return context.getString(R.string.st_high);
		case 13:
			return context.getString(R.string.ecg_analise13);
		case 14:
			return context.getString(R.string.ecg_analise14);
		case 15:
			return context.getString(R.string.ecg_analise15);
		case 16:
			return context.getString(R.string.ecg_analise16);
		case 17:
			return context.getString(R.string.ecg_analise17);
		case 18:
			return context.getString(R.string.ecg_analise18);
		case 30:
			return context.getString(R.string.ecg_analise19);
		default:
			return context.getString(R.string.ecg_analise1);
		}
	}
	
	/**
	 * The request codes 14, 15, 0x10 (16), 0x11 (17), 0x12 (18) and 0x16 (22) are all distinct, so
	 * a result can be matched to one request.
	 */
	public static final int REQUEST_CODE_LOGIN = 14;
	public static final int REQUEST_CODE_ECG_SERVICES = 15;

	/**
	 * 服务校验
	 * ================================================
	 */
	// 上传校验
	public static final int REQUEST_CODE_UPLOAD = 0x10;
	// 下载校验
	public static final int REQUEST_DOWNLOAD_DATA = 0x11;
	
	public static final int REQUEST_DOWNLOAD_APK = 0x12;
	
	public static final int REQUEST_CODE_ERROR = 0x16;

	/**
	 * COUNTDOWN_TIME divided by COUNTDOWN_UNIT gives 30000 / 1000 = 30 steps.
	 */
	public static final int COUNTDOWN_TIME = 30000;

	public static final int COUNTDOWN_UNIT = 1000;

	/**
	 * The four login results take the distinct values 1 to 4, but they are declared out of numeric
	 * order: CARD_DACTIVED is 2 and PASSWORD_NO is 3.
	 */
	public static final int CARD_NO = 1;

	public static final int PASSWORD_NO = 3;

	public static final int CARD_DACTIVED = 2;

	public static final int LOGIN_SUCCESS = 4;

	/**
	 * 交互标志
	 * ================================================
	 */
	// 无交换数据
	public static final int VIEW_FLAG_NONE = -1;

	/**
	 * 视图标志位
	 * ================================================
	 */
	public static final int VIEW_POSITION_NONE = -1;

	/**
	 * MainActivity passes this value to PageManager.createPage to build its measuring page.
	 */
	public static final int VIEW_POSITION_MAIN = 1;

	public static final int VIEW_POSITION_CONTAINER = 2;

	public static final int VIEW_POSITION_MORE = 3;

	public static final int VIEW_POSITION_HISTORY = 4;

	public static final int VIEW_POSITION_LOGIN = 5;

	public static final int VIEW_POSITION_REGISTER = 6;

	public static final int VIEW_POSITION_USER = 21;

	public static final int VIEW_POSITION_READ = 7;
	public static final int VIEW_POSITION_READPAGE = 8;

	public static final int VIEW_POSITION_SELECT = 9;
	public static final int VIEW_POSITION_CONTRAST = 10;
	public static final int VIEW_POSITION_COLLEGE = 11;

	public static final int VIEW_POSITION_KNOWLEDGE = 12;

	public static final int VIEW_POSITION_STATIC_ECG = 13;
	public static final int VIEW_POSITION_ECG_SERVICES = 14;
	
	public static final int VIEW_POSITION_EXPLANATION = 19;
	
	public static final int VIEW_POSITION_REPORT = 20;
	/**
	 * This value lies far outside the small range of the other positions, so it cannot collide
	 * with them.
	 */
	public static final int VIEW_POSITION_REPORTC = 25522525;
	public static final int VIEW_POSITION_QUOTE_ONE = 22;
	public static final int VIEW_POSITION_QUOTE_TWO = 23;
	public static final int VIEW_POSITION_QUOTE_THREE = 24;
	public static final int VIEW_POSITION_QUOTE_FOUR = 25;
	public static final int VIEW_POSITION_ONCE = 30;

	/**
	 * -1 marks no data; 0 to 2 are the actual types.
	 */
	public static final int DATA_TYPE_NONE = -1;
	public static final int DATA_TYPE_SIMPLE = 0;
	public static final int DATA_TYPE_MONITOR = 1;
	public static final int DATA_TYPE_STATIC = 2;

	/**
	 * Each extra key's string equals its constant's name.
	 */
	public static final String Extra_EcgType = "Extra_EcgType";
	public static final String Extra_EcgFilePath = "Extra_EcgFilePath";


}
