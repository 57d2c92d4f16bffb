/*
 * Holds the logback weaving plugin's settings as static fields. They are loaded from Configure
 * when the class initializes and reloaded whenever ConfObserver runs the callback registered under
 * the plugin title. Appender and logger name lists are stored as sets of name hashes. A flag
 * beside each set records whether its setting was blank. resolveCategory picks a log category for
 * an appender: first the per-appender mapping, then the unified logsink category, then "AppLog".
 */
package valvadex.logback1_2_8;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {

	public static String weaving_plugin_title = "weaving@logback-1.2.8";
	public static int trace_logback_stack_depth = 50;
	public static int trace_logback_limit_content_length = 10000;
	public static boolean trace_logback_console_enabled = false;
	public static boolean trace_logback_appender_enabled = true;

	public static IntSet trace_logback_appender_set = new IntSet();
	public static IntSet ignore_logback_appender_set = new IntSet();
	public static boolean _empty_ignore_logback_appender_set = false;
	public static IntSet ignore_logback_logger_name_set = new IntSet();
	public static boolean _empty_ignore_logback_logger_name_set = false;

	public static boolean _has_trace_logback_appender_set = false;
	public static boolean _empty_trace_logback_appender_set = false;

	/** logsink_logback_appender_category: appender 이름별 카테고리.
	 *  예) logsink_logback_appender_category=fileAppender:AppLog,R:AppLog,ERROR:ErrorLog
	 *      통합 카테고리(logsink_category_logback)보다 **우선**한다. 매핑 없으면 통합값/AppLog 폴백. */
	public static volatile Map<Integer, String> logback_appender_category = Collections.emptyMap();

	public static boolean trace_logback_original_enabled = true;

	static {
		// config runs once before the observer is registered, so the fields already hold
		// configured values on first use of the class.
		config();

		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();

		trace_logback_stack_depth = conf.getInt("trace_logback_stack_depth", 50);
		// Zero or negative depths are clamped to 0, so later code never sees a negative depth.
		if (trace_logback_stack_depth <= 0)
			trace_logback_stack_depth = 0;

		trace_logback_console_enabled = conf.getBoolean("trace_logback_console_enabled", false);

		trace_logback_appender_enabled = conf.getBoolean("trace_logback_appender_enabled", true);

		// The default is read from ConfLogSink on every reload, so an unset key follows the shared
		// logsink limit.
		trace_logback_limit_content_length = conf.getInt("trace_logback_limit_content_length",
				ConfLogSink.logsink_limit_content_length);

		// 계측 제외 패턴
		String ignoreSet = conf.getValue("ignore_logback_appender_set", "");
		_empty_ignore_logback_appender_set = StringUtil.isEmpty(ignoreSet);
		// When the value is blank only the flag changes and the previous set object stays in
		// place, so the flag, not the set, tells whether the setting is present.
		if (!_empty_ignore_logback_appender_set) {
			ignore_logback_appender_set = toHashSet("ignore_logback_appender_set", conf, ",");
		}

		// 계측 대상 패턴
		String traceSet = conf.getValue("trace_logback_appender_set", "");
		_empty_trace_logback_appender_set = StringUtil.isEmpty(traceSet);
		if (!_empty_trace_logback_appender_set) {
			trace_logback_appender_set = toHashSet("trace_logback_appender_set", conf, ",");
		}

		// 계측 제외 패턴
		String ignoreLoggerSet = conf.getValue("ignore_logback_logger_name_set", "");
		_empty_ignore_logback_logger_name_set = StringUtil.isEmpty(ignoreLoggerSet);
		if (!_empty_ignore_logback_logger_name_set) {
			ignore_logback_logger_name_set = toHashSet("ignore_logback_logger_name_set", conf, ",");
		}

		trace_logback_original_enabled = conf.getBoolean("trace_logback_original_enabled", true);

		// appender 이름별 카테고리 매핑 (우선 적용)
		logback_appender_category = toCategoryMap("logsink_logback_appender_category", conf, ",");
	}

	/** "name:Category,name2:Category2" -> {hash(name):"Category"} (불변). 형식 오류는 건너뜀. */
	private static Map<Integer, String> toCategoryMap(String key, Configure conf, String delim) {
		String[] entries = StringUtil.tokenizer(conf.getValue(key), delim);
		if (entries == null || entries.length == 0)
			return Collections.emptyMap();
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (String entry : entries) {
			try {
				String[] kv = StringUtil.divKeyValueTrim(entry, ":");
				String name = kv[0];
				// For "R:AppLog,ERROR,x:#y" this stores hash("R")→"AppLog" and
				// hash("ERROR")→"ERROR", and skips x because its category starts with "#".
				String category = kv.length > 1 ? kv[1] : name;
				if (name.length() == 0 || category.length() == 0 || category.startsWith("#"))
					continue;
				// A repeated name overwrites the earlier entry. Names that hash alike share one
				// entry.
				map.put(HashUtil.hash(name), category);
			} catch (Exception e) {
				// ignore
			}
		}
		return Collections.unmodifiableMap(map);
	}

	/** appender 이름에 매핑된 카테고리. 우선순위: appender 별 매핑 > 통합(logsink_category_logback) > AppLog */
	public static String resolveCategory(String appenderName) {
		if (appenderName != null) {
			// The lookup uses the same HashUtil.hash of the name that toCategoryMap used for its
			// keys.
			String c = logback_appender_category.get(HashUtil.hash(appenderName));
			if (c != null)
				return c;
		}
		String unified = ConfLogSink.logsink_category_logback; // 설정 변경 시 즉시 반영(resolve는 호출 시점 평가)
		// The unified value is read on each call, so a reload takes effect at once. Null or empty
		// falls back to "AppLog".
		return (unified != null && unified.length() > 0) ? unified : "AppLog";
	}

	private static IntSet toHashSet(String key, Configure conf, String delim) {
		IntSet set = new IntSet();
		String[] values = StringUtil.tokenizer(conf.getValue(key), delim);
		if (values != null) {
			for (String value : values) {
				try {
					value = StringUtil.trimToEmpty(value);
					// Tokens that are blank after trimming are dropped. An exception skips only
					// that token.
					if (value.length() > 0) {
						set.put(HashUtil.hash(value));
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

}
