/*
 * Picks A/B test variants on the device from a bundled, possibly encoded JSON config and passes
 * the merged settings to AbConfigStore. initAbTest reads the asset, and buildResult turns it into
 * a FlowTree of groups, domains, layers, experiments and variants. FlowAssigner then walks that
 * tree with hash buckets, user rules and a saved history set, choosing one variant per experiment
 * it reaches. The history stored under "sdk_ab_history" is read before assignment and rewritten
 * after it, so a user keeps the same buckets on later starts. activateVariant replaces that
 * history with a forced list and reruns initAbTest, and collectUserParams builds the attribute map
 * that rules test, cached for the process.
 */
package app.abtest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ivy.remote.ConfigCipher;
import com.ivy.track.IvyTrack;

import system.CarrierInfo;
import system.DateValue;
import system.OsInfo;

import storage.PrefsStore;
import util.DeviceInfo;
import util.NetworkUtil;
import util.StringCodec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the two fields below are process-wide state shared by initAbTest,
 * buildResult and collectUserParams.
 */
public class AbTestManager {

    /**
     * Set only by initAbTest and read only by collectUserParams as "is_new_user", so initAbTest
     * must run before the first collectUserParams call for a first launch to count.
     */
    private static boolean firstLaunch;
    /**
     * Filled on the first collectUserParams call and returned unchanged afterwards, so values such
     * as network_type or ad_value stay as they were at that call until the process restarts;
     * callers receive this same map object.
     */
    private static HashMap<String, Object> userParams = new HashMap<>();

    /**
     * Accepts one or more variant ids separated by commas or semicolons, e.g. "v_a, v_b;v_c" gives
     * three ids after trimming; null or blank input does nothing. Each id that is found adds its
     * variant, its experiment and the experiment's layer, domain and group ids to a brand-new
     * history set, so every earlier history entry is dropped. Unknown ids are logged and skipped,
     * and any thrown exception is logged and ends the call.
     */
    public static void activateVariant(Context context, String variantStr) {
        try {
            if (variantStr == null || variantStr.trim().isEmpty()) {
                return;
            }
            Log.i("AB_LocalAB", "========== 指定激活 Variant (独占模式): " + variantStr + " ==========");

            String[] targetVariants = variantStr.split("[,;]");
            String jsonConfig = readAssetText(context, "ab_test_config.json");

            if (jsonConfig == null) {
                Log.e("AB_LocalAB", "加载 ab_test_config.json 失败");
                return;
            }

            JSONObject configObj = new JSONObject(jsonConfig);
            // The tree is built here only to look ids up, not to assign anything; a null tree,
            // returned when a required config array is missing, leaves the stored history
            // untouched.
            FlowAssigner.FlowTree flowTree = FlowAssigner.buildFlowTree(configObj);

            if (flowTree == null) {
                return;
            }

            // 1. 初始化全新的历史记录集合
            Set<String> finalHistoryCodes = new HashSet<>();

            // 2. 注入独占激活标记
            finalHistoryCodes.add("__forced_variant__");

            // buildResult sees the marker and takes its forced path, which emits only variants
            // whose ids are in this set, so every id a forced variant needs has to be added in
            // this loop.
            for (String rawVariantCode : targetVariants) {
                String variantCode = rawVariantCode.trim();
                if (variantCode.isEmpty()) continue;

                // The first experiment whose children contain the id wins; the inner break and the
                // outer check on targetVariant stop the search at that first match.
                FlowAssigner.FlowNode targetVariant = null;
                FlowAssigner.FlowNode targetExperiment = null;

                // 3. 遍历查找目标变体及所属实验
                for (FlowAssigner.FlowNode exp : flowTree.experiments) {
                    if (exp.children == null) continue;
                    for (FlowAssigner.FlowNode variant : exp.children) {
                        if (variant.id != null && variant.id.equals(variantCode)) {
                            targetVariant = variant;
                            targetExperiment = exp;
                            break;
                        }
                    }
                    if (targetVariant != null) break;
                }

                if (targetVariant == null) {
                    Log.e("AB_LocalAB", "未找到指定的 Variant: " + variantCode);
                    continue;
                }

                // 4. 获取命中该 Variant 所需的完整上下文（DG, Domain, Layer）
                FlowAssigner.ExperimentLocation loc = flowTree.locations.get(targetExperiment.id);

                // 5. 将目标的全链路 ID（实验、变体、层、域、域组）添加至白名单
                finalHistoryCodes.add(targetVariant.id);
                finalHistoryCodes.add(targetExperiment.id);

                // For an experiment without layer_id, the stored location holds an empty layer id
                // and null domain and group, so these checks add only the variant and experiment
                // ids.
                if (loc.layerId != null && !loc.layerId.isEmpty()) finalHistoryCodes.add(loc.layerId);
                if (loc.domainId != null && !loc.domainId.isEmpty()) finalHistoryCodes.add(loc.domainId);
                if (loc.groupId != null && !loc.groupId.isEmpty()) finalHistoryCodes.add(loc.groupId);
            }

            // 6. 将全新的白名单覆盖写入本地存储
            JSONArray historyArr = new JSONArray();
            for (String code : finalHistoryCodes) {
                historyArr.put(code);
            }

            // A JSON array of strings is the format buildResult parses back into a set, so the
            // HashSet's unordered iteration does not matter here.
            PrefsStore.instance.putString("sdk_ab_history", historyArr.toString());
            Log.i("AB_LocalAB", "已清空其它实验并锁定独占 Variant(s): " + variantStr);

            // 7. 重新触发初始化逻辑
            initAbTest(context);

        } catch (Exception e) {
            Log.e("AB_LocalAB", "activateVariant 执行报错", e);
        }
    }

    /**
     * The install version and start count are recorded before buildResult, because
     * collectUserParams, reached from buildResult, reads both first_app_version and firstLaunch.
     * Any exception while reading, parsing or assigning is caught below, and then applyConfig is
     * not called on this run.
     */
    public static void initAbTest(Context context) {
        Log.i("AB_LocalAB", "========== AB测试初始化开始 ==========");

        try {
            // 记录首次安装版本等基础数据
            if (!PrefsStore.instance.contains("_sdk_first_app_version_")) {
                // Written only while the key is absent, so it keeps the version from the first run
                // that got here; an install at version 10 later upgraded to 12 still reports 10 as
                // first_app_version.
                PrefsStore.instance.putLong("_sdk_first_app_version_", DeviceInfo.getAppVersion());
            }

            // A start count of 0 marks a first launch. Nothing here sets firstLaunch back to
            // false. This start is then counted, so the next launch is not a first launch.
            if (PrefsStore.instance.getInt("_app_start_times", 0) == 0){
                firstLaunch = true;
            }
            PrefsStore.instance.putInt("_app_start_times", PrefsStore.instance.getInt("_app_start_times", 0) + 1);

            // 加载配置文件并构建流量树
            String jsonConfig = readAssetText(context, "ab_test_config.json");
            // readAssetText returns null on failure; parsing that, or any later failure in
            // buildResult, ends up in the catch below.
            JSONObject configObj = new JSONObject(jsonConfig);

            AbResult result = buildResult(context, configObj);

            // 提取结果并分发结果
            AbConfigStore.getInstance().applyConfig(result.domainConfig, result.experimentConfig, result.summary);

        } catch (Exception e) {
            Log.e("AB_LocalAB", "parse ab.json failed");
        }

        Log.i("AB_LocalAB", "========== AB测试初始化完成 ==========");
    }

    /**
     * Reads the whole asset as bytes and builds a String with the platform default charset. The
     * text is passed to ConfigCipher.decrypt: a null result returns the raw text unchanged,
     * otherwise the decrypted text goes through StringCodec.decode with false as its first
     * argument. Any exception, including a missing asset, yields null, which callers must check.
     */
    private static String readAssetText(Context context, String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String text = new String(buffer);
            String decrypted = ConfigCipher.decrypt(text);
            if (decrypted == null) {
                return text;
            }

            return StringCodec.decode(false, decrypted);

        } catch (Exception e) {
            Log.e("AB_LocalAB", "read assets " + fileName + " failed;" + e.getMessage());
            return null;
        }
    }

    /**
     * Loads the saved history set, then gets assignments either from the forced marker or from
     * FlowAssigner.assignFlow. From them it builds three outputs: domain defaults, per-key
     * experiment config and a summary string. As side effects it logs one activation event per
     * assignment and rewrites "sdk_ab_history". The history set is handed to assignFlow by
     * reference and grows there with whitelist and domain ids, which is why domain membership is
     * read from it only after assignment.
     */
    private static AbResult buildResult(Context context, JSONObject jsonObject) {
        JSONObject targetObj = new JSONObject();
        JSONObject domainObj = new JSONObject();

        String userId = getUserId();

        Log.i("AB_LocalAB", "========== 开始处理AB测试 ==========");
        Log.i("AB_LocalAB", "用户ID: " + userId);

        Set<String> historyCodes = new HashSet<>();
        try {
            // A missing key yields "[]" and an empty set, as for a new user. A parse failure is
            // caught and keeps only the entries added before the failure.
            String historyStr = PrefsStore.instance.getString("sdk_ab_history", "[]");
            JSONArray arr = new JSONArray(historyStr);
            for (int i = 0; i < arr.length(); i++) {
                historyCodes.add(arr.getString(i));
            }
            Log.d("AB_LocalAB", "加载老用户历史记录完成，个数: " + arr.length());
        } catch (Exception e) {
            Log.w("AB_LocalAB", "无历史记录或解析失败");
        }

        FlowAssigner.FlowTree tree = FlowAssigner.buildFlowTree(jsonObject);
        List<FlowAssigner.Assignment> assignments = new ArrayList<>();

        // Forced mode skips conditions, user_scope and hash buckets. Every variant whose id is in
        // history yields an assignment, with location ids copied when the experiment has a
        // location. Two variants of one experiment that are both in history are both emitted.
        boolean isForced = historyCodes.contains("__forced_variant__");

        if (isForced) {
            Log.i("AB_LocalAB", "检测到独占激活标记，跳过常规分流分配");
            for (FlowAssigner.FlowNode exp : tree.experiments) {
                if (exp.children == null) continue;
                for (FlowAssigner.FlowNode variant : exp.children) {
                    if (historyCodes.contains(variant.id)) {
                        FlowAssigner.ExperimentLocation loc = tree.locations.get(exp.id);
                        assignments.add(new FlowAssigner.Assignment(
                                exp.id, variant.id, variant.strategy,
                                loc != null ? loc.groupId : null,
                                loc != null ? loc.domainId : null,
                                loc != null ? loc.layerId : null
                        ));
                    }
                }
            }
        } else {
            // collectUserParams runs here, after initAbTest has set firstLaunch; assignFlow may
            // add whitelist and domain ids to historyCodes.
            assignments = FlowAssigner.assignFlow(userId, tree, collectUserParams(context), historyCodes);
        }

        // traverseNode records each domain it enters in historyCodes, so this picks up domains
        // reached in this run together with domains saved earlier, even when no experiment inside
        // them was assigned.
        Set<String> finalDomainSet = new HashSet<>();
        for (String code : historyCodes) {
            if (tree.domainIds.contains(code)) {
                finalDomainSet.add(code);
            }
        }

        Log.i("AB_LocalAB", "========== AB测试分配结果 ==========");
        Log.i("AB_LocalAB", "总共命中 " + assignments.size() + " 个实验/分支" + (isForced ? " (Forced)" : ""));

        JSONArray finalCodesArr = new JSONArray();
        // "default" holds a "global" object applied to every user plus one object per domain id.
        // Keys are copied into domainObj global first, then domain by domain, so a domain value
        // replaces the global value for the same key. finalDomainSet is a HashSet, so when two
        // reached domains share a key, the one iterated last is kept.
        JSONObject global = jsonObject.optJSONObject("default");

        // Adding each assignment's own domain lets that domain contribute defaults even when its
        // id was not in history.
        for (FlowAssigner.Assignment assignment : assignments) {
            if (assignment.domainId != null && !assignment.domainId.isEmpty()) {
                finalDomainSet.add(assignment.domainId);
            }
        }

        if (global != null) {
            JSONObject globalSub = global.optJSONObject("global");
            if (globalSub != null) {
                Iterator<String> keys = globalSub.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        Object value = globalSub.get(key);
                        domainObj.put(key, value);
                    } catch (JSONException e) {
                        Log.e("AB_LocalAB", "解析 global default 数据异常", e);
                    }
                }
            }

            for (String domain : finalDomainSet) {
                JSONObject domainSub = global.optJSONObject(domain);
                if (domainSub != null) {
                    Iterator<String> keys = domainSub.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Object value = domainSub.get(key);
                            domainObj.put(key, value);
                        } catch (JSONException e) {
                            Log.e("AB_LocalAB", "解析 default 数据异常", e);
                        }
                    }
                }
            }
        }

        // codeSet gathers the ids kept in the new history: the full chain of each assignment plus
        // domain ids found in history. Any old entry that is neither a domain id nor part of this
        // run's assignments is dropped.
        try {
            Set<String> codeSet = new HashSet<>();

            for (FlowAssigner.Assignment ass : assignments) {
                if (ass.groupId != null && !ass.groupId.isEmpty()) codeSet.add(ass.groupId);
                if (ass.domainId != null && !ass.domainId.isEmpty()) codeSet.add(ass.domainId);
                if (ass.layerId != null && !ass.layerId.isEmpty()) codeSet.add(ass.layerId);

                codeSet.add(ass.experimentId);
                codeSet.add(ass.variantId);

                Log.i("AB_LocalAB", "✅ Experiment: " + ass.experimentId);
                Log.i("AB_LocalAB", "   Variant: " + ass.variantId);
                Log.i("AB_LocalAB", "   Context:");
                Log.i("AB_LocalAB", "     - DomainGroup: " + (ass.groupId != null ? ass.groupId : "N/A"));
                Log.i("AB_LocalAB", "     - Domain: " + (ass.domainId != null ? ass.domainId : "N/A"));
                Log.i("AB_LocalAB", "     - Layer: " + (ass.layerId != null ? ass.layerId : "N/A"));

                Map<String, Object> abTestActivationLog = new HashMap<>();
                abTestActivationLog.put("flow_domain_group_code", ass.groupId != null ? ass.groupId : "");
                abTestActivationLog.put("flow_domain_code", ass.domainId != null ? ass.domainId : "");
                abTestActivationLog.put("flow_layer_code", ass.layerId != null ? ass.layerId : "");
                abTestActivationLog.put("experiment_code", ass.experimentId);
                abTestActivationLog.put("variant_code", ass.variantId);
                // One "sdk_ab_activation" event is logged per assignment on every run, with empty
                // strings in place of missing group, domain or layer ids.
                IvyTrack.getInstance().logEvent("sdk_ab_activation", "common", "sdk", abTestActivationLog);

                // ass.config is the chosen variant's "strategy" object. If two assigned variants
                // set the same key, the later assignment in the list overwrites the earlier one.
                // For example, a strategy {"btn":"red"} on variant v2 gives "btn":
                // {"val":"red","vid":"v2"}.
                if (ass.config != null) {
                    Log.i("AB_LocalAB", "   Config: " + ass.config.toString());
                    Iterator<String> keys = ass.config.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = ass.config.get(key);

                        // 1. 构建新的配置数据对象
                        JSONObject configData = new JSONObject();
                        configData.put("val", value);

                        // 2. 记录该配置所属的变体 vid
                        configData.put("vid", ass.variantId);

                        // 3. 塞回最终的结果 JSON
                        targetObj.put(key, configData);
                    }
                }
            }

            for (String code : historyCodes) {
                if (tree.domainIds.contains(code)) {
                    codeSet.add(code);
                }
            }

            for (String code : codeSet) {
                finalCodesArr.put(code);
            }
            // Writing the marker back keeps the next initAbTest in forced mode until something
            // replaces the history.
            if (isForced) {
                finalCodesArr.put("__forced_variant__");
            }
            // A JSONException anywhere in this block is logged below and skips this write, which
            // leaves the previous history in place while domainObj and targetObj may be only
            // partly filled.
            PrefsStore.instance.putString("sdk_ab_history", finalCodesArr.toString());

            Log.i("AB_LocalAB", "====================================");
            Log.i("AB_LocalAB", "提取 Domain 兜底配置:");
            Log.i("AB_LocalAB", domainObj.toString(2));
            Log.i("AB_LocalAB", "最终覆盖后实验配置:");
            Log.i("AB_LocalAB", targetObj.toString(2));
        } catch (JSONException e) {
            Log.e("AB_LocalAB", "构建返回结果时出错", e);
        }

        // Each assignment becomes "domain-experiment-variant", using serial numbers where
        // configured and raw ids otherwise, with "??" for a missing domain. For example, domain
        // serial "D1", experiment serial "E2" and a variant with no serial and id "v9" give
        // "D1-E2-v9".
        List<String> formattedExperimentList = new ArrayList<>();
        Set<String> matchedDomainSet = new HashSet<>();

        for (FlowAssigner.Assignment ass : assignments) {
            String domainSn = tree.serialNumbers.get(ass.domainId);
            if (domainSn == null || domainSn.isEmpty()) {
                domainSn = (ass.domainId != null && !ass.domainId.isEmpty()) ? ass.domainId : "??";
            }

            String expSn = tree.serialNumbers.get(ass.experimentId);
            if (expSn == null || expSn.isEmpty()) {
                expSn = ass.experimentId != null ? ass.experimentId : "";
            }

            String varSn = tree.serialNumbers.get(ass.variantId);
            if (varSn == null || varSn.isEmpty()) {
                varSn = ass.variantId != null ? ass.variantId : "";
            }

            formattedExperimentList.add(domainSn + "-" + expSn + "-" + varSn);

            if (ass.domainId != null) {
                matchedDomainSet.add(ass.domainId);
            }
        }

        // Reached domains without any assignment are appended as "serial-??-??", e.g. "D4-??-??",
        // and then all items are joined with commas.
        for (String code : finalDomainSet) {
            if (!matchedDomainSet.contains(code)) {
                String sn = tree.serialNumbers.get(code);
                if (sn == null || sn.isEmpty()) {
                    sn = code;
                }
                formattedExperimentList.add(sn + "-??-??");
            }
        }

        String resStr = TextUtils.join(",", formattedExperimentList);

        Log.i("AB_LocalAB", "命中实验的结果: " + resStr);

        return new AbResult(domainObj, targetObj, resStr);
    }

    /**
     * Fills the map in layers: install attribution from "cache_install_data" plus the install
     * date, then server tags from "sdk_cache_user_tags", then device and app fields. A later put
     * replaces an earlier one with the same key, so a tag named "country_code" gives way to the
     * device value. The first two layers each have their own try, so a failure in one does not
     * stop the other or the device fields. The check at the top returns the cached map as soon as
     * it holds anything.
     */
    public static Map<String, Object> collectUserParams(Context context) {
        if (!userParams.isEmpty()) {
            return userParams;
        }

        try {
            String installDataStr = PrefsStore.instance.getString("cache_install_data", "{}");
            JSONObject installData = new JSONObject(installDataStr);

            // optString gives "" for a missing key, so once the install data parses, each of these
            // attribution keys is present, holding an empty string when unknown.
            userParams.put("ad_id", installData.optString("ad_id"));
            userParams.put("ad_name", installData.optString("ad_name"));
            userParams.put("ad_type", installData.optString("ad_type"));
            userParams.put("adset_id", installData.optString("adset_id"));
            userParams.put("adset_name", installData.optString("adset_name"));
            userParams.put("campaign_id", installData.optString("campaign_id"));
            userParams.put("campaign_name", installData.optString("campaign_name"));
            userParams.put("media_channel", installData.optString("media_channel"));
            userParams.put("media_source", installData.optString("media_source"));

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DateValue installDate = new DateValue(packageInfo.firstInstallTime);
            // installed_date comes from the package's first install time via DateValue.format; if
            // getPackageInfo throws, the attribution entries above are kept and only this one is
            // missing.
            userParams.put("installed_date", installDate.format());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String tagsStr = PrefsStore.instance.getString("sdk_cache_user_tags", "{}");
            JSONObject jsonObj = new JSONObject(tagsStr);

            Log.e("AB_LocalAB", "服务器给的user tags: " + tagsStr);
            // Two keys get special parsing below; every other tag is stored as value.toString(),
            // so a numeric tag arrives as text such as "5", and int or float filters parse it back
            // with Float.parseFloat.
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObj.opt(key);
                if (value == null) continue;

                // 💡 专属逻辑 1：处理 lumina_user_group
                if ("lumina_user_group".equals(key)) {
                    // The value may be a JSONArray or a string holding one. Each non-empty entry
                    // becomes its own key with value "1", e.g. ["g_a","g_b"] gives g_a=1 and
                    // g_b=1, which is the form an event_condition in checkUserRules tests for.
                    try {
                        JSONArray groupArray;
                        if (value instanceof JSONArray) {
                            groupArray = (JSONArray) value;
                        } else {
                            groupArray = new JSONArray(value.toString());
                        }

                        for (int k = 0; k < groupArray.length(); k++) {
                            String groupStr = groupArray.optString(k);
                            if (groupStr != null && !groupStr.isEmpty()) {
                                userParams.put(groupStr, "1");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AB_LocalAB", "Parse lumina_user_group failed", e);
                    }
                    continue;
                }

                // 💡 专属逻辑 2：处理 lumina_user_tag
                if ("lumina_user_tag".equals(key)) {
                    // Each entry is split at its last underscore into key and value, e.g.
                    // "level_vip_3" gives level_vip="3". An entry with no underscore, or whose
                    // only underscore is its first character such as "_x", is stored whole with
                    // value "1".
                    try {
                        JSONArray tagArray;
                        if (value instanceof JSONArray) {
                            tagArray = (JSONArray) value;
                        } else {
                            tagArray = new JSONArray(value.toString());
                        }

                        for (int k = 0; k < tagArray.length(); k++) {
                            String tagStr = tagArray.optString(k);
                            if (tagStr != null && !tagStr.isEmpty()) {
                                int underscoreIndex = tagStr.lastIndexOf('_');
                                if (underscoreIndex > 0) {
                                    String tagKey = tagStr.substring(0, underscoreIndex);
                                    String tagVal = tagStr.substring(underscoreIndex + 1);
                                    userParams.put(tagKey, tagVal);
                                } else {
                                    userParams.put(tagStr, "1");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AB_LocalAB", "Parse lumina_user_tag failed", e);
                    }
                    continue;
                }

                // 💡 通用逻辑：其他普通字段，直接使用 String
                userParams.put(key, value.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 广告价值
        String cacheAdValue = PrefsStore.instance.getString("_sdk_ad_value_", "unset");
        // Holds "unset" when no ad value has been stored yet.
        userParams.put("ad_value", cacheAdValue);

        userParams.put("android_version", Build.VERSION.RELEASE);
        // android_api_version and cores are stored as Integer and first_app_version as Long;
        // checkFilter reads every value through toString, so both numeric and text filters can
        // test them.
        userParams.put("android_api_version", Build.VERSION.SDK_INT);
        userParams.put("app_version", DeviceInfo.getAppVersion());
        userParams.put("bx", PrefsStore.instance.getString("_bx_id_", ""));
        userParams.put("old_bx", PrefsStore.instance.getString("_old_bx_id_", ""));

        userParams.put("ram", DeviceInfo.formatRam(DeviceInfo.getTotalRam()));
        userParams.put("platform", PrefsStore.instance.getString("_sdk_login_platform_", ""));
        userParams.put("os_version", OsInfo.getOsVersion());
        userParams.put("network_type", NetworkUtil.getNetworkType(context));
        userParams.put("carrier", CarrierInfo.getCarrier(context));
        userParams.put("language", Locale.getDefault().getLanguage());
        userParams.put("cores", Runtime.getRuntime().availableProcessors());
        // Manufacturer and model are joined with an underscore into a single value.
        userParams.put("device_model", Build.MANUFACTURER + "_" + Build.MODEL);
        userParams.put("country_code", DeviceInfo.getCountryCode());

        userParams.put("paying_user", PrefsStore.instance.getString("_paying_user_", "0"));
        userParams.put("first_app_version", PrefsStore.instance.getLong("_sdk_first_app_version_", 0L));
        // Holds "1" only if firstLaunch was already true when the map was first built.
        userParams.put("is_new_user", (firstLaunch ? "1" : "0"));

        return userParams;
    }

    /**
     * Priority: a stored custom id, even an empty one since only null is checked; then the id
     * saved under the second key when non-empty; then DeviceInfo.getDeviceId(). The result is part
     * of every hash key, so a change of id moves the user to new buckets except where history or
     * whitelists pin a variant.
     */
    private static String getUserId() {
        String customId = PrefsStore.instance.getString("_custom_user_id_", null);
        if (customId != null) {
            return customId;
        }

        String appsflyerId = PrefsStore.instance.getString("appsflyer_id", "");
        if (!appsflyerId.isEmpty()) {
            return appsflyerId;
        }

        return DeviceInfo.getDeviceId();
    }

    /**
     * Holds buildResult's outputs: domainConfig has plain key/value defaults, experimentConfig
     * maps each key to a {"val","vid"} object, and summary is the comma-joined list of hit
     * experiments.
     */
    public static class AbResult {

        public JSONObject domainConfig;

        public JSONObject experimentConfig;

        public String summary;

        public AbResult(JSONObject domainObj, JSONObject targetObj, String resStr) {
            this.domainConfig = domainObj;
            this.experimentConfig = targetObj;
            this.summary = resStr;
        }
    }

    /**
     * Builds the tree from JSON and walks it for one user. Group and layer nodes are exclusive, so
     * the user enters at most one child, chosen by history or by a hash bucket. Root and domain
     * nodes pass the user into every child. Experiment nodes check user_scope, traffic and rules,
     * then pick one variant. Every hash comes from Hasher.hashToUnit on keys that combine the user
     * id with a node's type and id, so the same user, config and history always produce the same
     * assignments.
     */
    public static class FlowAssigner {

        /**
         * Used only for log indentation; assignFlow resets it, and traverseNode increments it on
         * entry and decrements it on each return path.
         */
        private static int depth;

        /**
         * Step 1 adds to historyVariantCodes, for each experiment, the first variant whose
         * test_user_codes lists this user, together with its experiment and location ids. The
         * caller's set is modified in place, and buildResult later saves it. Step 2 walks from the
         * root with ratio 1.0, and the added ids then steer every exclusive choice and variant
         * pick along that chain.
         */
        public static List<Assignment> assignFlow(String userId, FlowTree flowTree,
                                                  Map<String, Object> userParams, Set<String> historyVariantCodes) {
            Log.d("AB_LocalAB", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            Log.d("AB_LocalAB", "║ 开始流量分配");
            Log.d("AB_LocalAB", "║ 用户ID: " + userId);
            Log.d("AB_LocalAB", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            List<Assignment> assignments = new ArrayList<>();

            Log.d("AB_LocalAB", "  --> 步骤 1: 扫描测试用户白名单，合并到目标保送集合...");

            for (FlowNode exp : flowTree.experiments) {
                for (FlowNode variant : exp.children) {
                    // contains compares exact strings, so a whitelist entry has to equal the id
                    // that getUserId returns.
                    if (variant.testUserCodes.contains(userId)) {
                        Log.d("AB_LocalAB", "      🎯 [白名单拦截命中] 用户 " + userId + " 在变体 " + variant.id + " 的白名单中！");
                        historyVariantCodes.add(exp.id);
                        historyVariantCodes.add(variant.id);

                        FlowAssigner.ExperimentLocation loc = flowTree.locations.get(exp.id);
                        if (loc != null) {
                            if (loc.layerId != null && !loc.layerId.isEmpty()) historyVariantCodes.add(loc.layerId);
                            if (loc.domainId != null && !loc.domainId.isEmpty()) historyVariantCodes.add(loc.domainId);
                            if (loc.groupId != null && !loc.groupId.isEmpty()) historyVariantCodes.add(loc.groupId);
                        }
                        break;
                    }
                }
            }

            // 2. 正常执行流量树遍历
            Log.d("AB_LocalAB", "  --> 步骤 2: 进行正常流量树分配（跨越0%比例限制）");
            depth = 0;
            traverseNode(userId, flowTree.root, 1.0f, assignments, userParams, historyVariantCodes, null, null, null);

            Log.d("AB_LocalAB", "");
            Log.d("AB_LocalAB", "流量分配完成，命中 " + assignments.size() + " 个实验");
            return assignments;
        }

        /**
         * A child already in history wins regardless of hash, and the first such child in list
         * order is taken. Otherwise the key userId_type_id, e.g. "u1_layer_L7", is hashed and
         * scaled to 0..100, and each child owns [usedFlowPercentage, usedFlowPercentage +
         * flowPercentage). For example, hash 0.37 gives 37.0, and children [0,30) and [30,80) put
         * the user in the second. A value in no range, such as 90.0 here, enters no child.
         */
        private static void distributeExclusive(String userId, FlowNode node, float parentFlowRatio,
                                                List<Assignment> assignments, Map<String, Object> userParams,
                                                Set<String> historyVariantCodes,
                                                String groupNodeId, String domainNodeId, String layerNodeId) {

            for (int i = 0; i < node.children.size(); i++) {
                FlowNode child = node.children.get(i);
                if (historyVariantCodes.contains(child.id)) {
                    Log.d("AB_LocalAB", indent() + "│  🎯 互斥层目标拦截命中 (已通过老用户或白名单保送): " + child.id);
                    traverseNode(userId, child, parentFlowRatio, assignments, userParams, historyVariantCodes,
                            groupNodeId, domainNodeId, layerNodeId);
                    return;
                }
            }

            String hashKey = userId + "_" + node.type + "_" + node.id;
            double hashValue = hashValue(hashKey);

            Log.d("AB_LocalAB", indent() + "|  hashKey: " + hashKey);
            Log.d("AB_LocalAB", indent() + "│  互斥分配哈希: " + String.format("%.6f", hashValue));
            Log.d("AB_LocalAB", indent() + "│  累积分配过程:");

            double flowPercentage = hashValue * 100.0f;

            for (int i = 0; i < node.children.size(); i++) {
                FlowNode child = node.children.get(i);
                // Group children are domains, whose range comes from config; layer children are
                // experiments, whose fields default to 0. An experiment without flow_percentage
                // therefore has the empty range [0,0) and is entered only through history.
                float childStart = child.usedFlowPercentage;
                float childEnd = child.flowPercentage + childStart;

                boolean hit = (flowPercentage >= childStart && flowPercentage < childEnd);

                Log.d("AB_LocalAB", indent() + "│    " + (i + 1) + ". " + child.type +
                        " 范围=[" + String.format("%.4f, %.4f", childStart, childEnd) + ")" +
                        " 流量=" + String.format("%.1f%%", child.flowPercentage) +
                        (hit ? " ← 命中!" : ""));

                if (hit) {
                    Log.d("AB_LocalAB", indent() + "│  🎲 哈希值落在此范围，进入该子节点");
                    traverseNode(userId, child, parentFlowRatio, assignments, userParams, historyVariantCodes,
                            groupNodeId, domainNodeId, layerNodeId);
                    return;
                }
            }

            Log.w("AB_LocalAB", indent() + "│  ⚠ 哈希值未命中任何子节点");
        }

        /**
         * Carries the nearest group, domain and layer ids down the tree so that each assignment
         * records its full path. These ids are passed by value, so one subtree never sees a
         * sibling branch's ids. Entering a domain adds its id to historyVariantCodes, which marks
         * it as reached for buildResult.
         */
        private static void traverseNode(String userId, FlowNode node, float parentFlowRatio,
                                         List<Assignment> assignments, Map<String, Object> userParams,
                                         Set<String> historyVariantCodes,
                                         String groupNodeId, String domainNodeId, String layerNodeId) {
            Log.d("AB_LocalAB", indent() + "┌─ 遍历节点: " + node.toString());
            Log.d("AB_LocalAB", indent() + "│  父流量比: " + String.format("%.2f%%", parentFlowRatio * 100));

            depth++;

            String currentGroupId = groupNodeId;
            String currentDomainId = domainNodeId;
            String currentLayerId = layerNodeId;

            if ("group".equals(node.type)) {
                currentGroupId = node.id;
            } else if ("domain".equals(node.type)) {
                currentDomainId = node.id;
                historyVariantCodes.add(currentDomainId);
            } else if ("layer".equals(node.type)) {
                currentLayerId = node.id;
            }

            // A "new" user_scope admits only new users unless the experiment is already in
            // history; other node types carry user_scope, but only experiments test it. An
            // experiment in history skips the traffic split and rules. Otherwise it must pass
            // passTrafficSplit and then userRules, or userCondition when userRules is absent.
            // Experiments never recurse; selectVariant picks among their children.
            if ("experiment".equals(node.type)) {
                Log.d("AB_LocalAB", indent() + "│  → 这是实验节点，检查是否分配...");
                Log.d("AB_LocalAB", indent() + "│     上下文: DG=" + currentGroupId + ", D=" + currentDomainId + ", L=" + currentLayerId);

                boolean isExclusivelyTargeted = historyVariantCodes.contains(node.id);

                if ("new".equals(node.userScope)) {
                    boolean isNewUser = "1".equals(userParams.get("is_new_user"));
                    if (!isNewUser && !isExclusivelyTargeted) {
                        Log.d("AB_LocalAB", indent() + "│  ⚠ user_scope 为 new，但用户不是新用户且无历史记录，跳过该实验");
                        depth--;
                        return;
                    }
                }

                if (isExclusivelyTargeted || passTrafficSplit(userId, node, parentFlowRatio)) {
                    Log.d("AB_LocalAB", indent() + "│  ✓ 通过流量分配/白名单目标保送");

                    boolean conditionsPass = true;
                    if (!isExclusivelyTargeted) {
                        if (node.userRules != null) {
                            conditionsPass = checkUserRules(node.userRules, userParams);
                        } else if (node.userCondition != null) {
                            conditionsPass = checkConditions(node.userCondition, userParams);
                        }
                    }

                    if (isExclusivelyTargeted || conditionsPass) {
                        if (isExclusivelyTargeted) {
                            Log.d("AB_LocalAB", indent() + "│  ✓ 目标拦截直接放行，跳过条件检查");
                        } else {
                            Log.d("AB_LocalAB", indent() + "│  ✓ 通过条件检查");
                        }

                        FlowNode selectedVariant = selectVariant(userId, node, historyVariantCodes);
                        if (selectedVariant != null) {
                            Log.d("AB_LocalAB", indent() + "│  🎯 成功分配到变体: " + selectedVariant.id);
                            assignments.add(new Assignment(node.id, selectedVariant.id, selectedVariant.strategy,
                                    currentGroupId, currentDomainId, currentLayerId));
                        } else {
                            Log.w("AB_LocalAB", indent() + "│  ⚠ 没有可用变体");
                        }
                    } else {
                        Log.d("AB_LocalAB", indent() + "│  ✗ 未通过条件检查");
                    }
                } else {
                    Log.d("AB_LocalAB", indent() + "│  ✗ 未通过流量分配");
                }

                depth--;
                Log.d("AB_LocalAB", indent() + "└─ 实验节点处理完毕");
                return;
            }

            // A group, domain or layer with nothing attached ends here without assignments.
            if (node.children == null || node.children.isEmpty()) {
                Log.d("AB_LocalAB", indent() + "│  (叶子节点，无子节点)");
                depth--;
                Log.d("AB_LocalAB", indent() + "└─");
                return;
            }

            Log.d("AB_LocalAB", indent() + "│  子节点数量: " + node.children.size());

            if ("group".equals(node.type) || "layer".equals(node.type)) {
                Log.d("AB_LocalAB", indent() + "│  模式: 互斥分配 (用户只进一个子节点)");
                distributeExclusive(userId, node, parentFlowRatio, assignments, userParams, historyVariantCodes,
                        currentGroupId, currentDomainId, currentLayerId);
            } else {
                Log.d("AB_LocalAB", indent() + "│  模式: 正交分配 (遍历所有子节点)");
                // Orthogonal children always receive ratio 1.0, and distributeExclusive passes its
                // incoming ratio through, so every call in this class reaches an experiment with
                // parentFlowRatio 1.0.
                float childFlowRatio = 1.0f;
                for (int i = 0; i < node.children.size(); i++) {
                    FlowNode child = node.children.get(i);
                    Log.d("AB_LocalAB", indent() + "│  处理第 " + (i + 1) + "/" + node.children.size() + " 个子节点");
                    traverseNode(userId, child, childFlowRatio, assignments, userParams, historyVariantCodes,
                            currentGroupId, currentDomainId, currentLayerId);
                }
            }

            depth--;
            Log.d("AB_LocalAB", indent() + "└─");
        }

        /**
         * Parses in a fixed order, groups, domains, layers, then experiments with variants,
         * because each kind looks up its parent in maps filled by the loop before it.
         * "flow_domain_group", "flow_domain" and "experiment" are required: a missing one throws
         * JSONException and null is returned, while "flow_layer" is optional. A domain naming an
         * unknown group, or a layer naming an unknown domain, stays out of the tree but remains in
         * the lookup maps, and the domain id still goes into domainIds.
         */
        public static FlowTree buildFlowTree(JSONObject jsonObject) {
            try {
                Log.d("AB_LocalAB", "开始从JSON构建流量树...");

                FlowTree result = new FlowTree();

                FlowNode root = new FlowNode("root", "root");
                result.root = root;

                JSONArray groupArray = jsonObject.getJSONArray("flow_domain_group");
                Map<String, FlowNode> groupMap = new HashMap<>();
                Log.d("AB_LocalAB", "流量域组数量: " + groupArray.length());
                for (int i = 0; i < groupArray.length(); ++i) {
                    JSONObject groupObj = groupArray.getJSONObject(i);
                    FlowNode group = new FlowNode(groupObj.getString("id"), "group");
                    String gsn = optStringOrNull(groupObj, "serial_number");
                    if (gsn != null) {
                        result.serialNumbers.put(group.id, gsn);
                    }
                    group.userScope = optStringOrNull(groupObj, "user_scope");
                    groupMap.put(group.id, group);
                    root.children.add(group);
                }

                JSONArray domainArray = jsonObject.getJSONArray("flow_domain");
                Map<String, FlowNode> domainMap = new HashMap<>();
                Map<String, String> domainToGroupMap = new HashMap<>();
                Log.d("AB_LocalAB", "流量域数量: " + domainArray.length());
                for (int i = 0; i < domainArray.length(); ++i) {
                    JSONObject domainObj = domainArray.getJSONObject(i);
                    FlowNode domain = new FlowNode(domainObj.getString("id"), "domain");

                    String dsn = optStringOrNull(domainObj, "serial_number");
                    if (dsn != null) {
                        result.serialNumbers.put(domain.id, dsn);
                    }

                    domain.userScope = optStringOrNull(domainObj, "user_scope");
                    // flow_percentage and domain_group_id are required for a domain, and getDouble
                    // and getString throw when they are missing; used_flow_percentage defaults to
                    // 0. Together they give the domain's bucket range inside its group.
                    domain.flowPercentage = (float) domainObj.getDouble("flow_percentage");
                    domain.usedFlowPercentage = (float) domainObj.optDouble("used_flow_percentage", 0);

                    String groupId = domainObj.getString("domain_group_id");
                    FlowNode group = groupMap.get(groupId);
                    if (group != null) {
                        group.children.add(domain);
                    }
                    domainMap.put(domain.id, domain);
                    domainToGroupMap.put(domain.id, groupId);
                    result.domainIds.add(domain.id);
                }

                JSONArray layerArray = jsonObject.optJSONArray("flow_layer");
                Map<String, FlowNode> layerMap = new HashMap<>();
                Map<String, String> layerToDomainMap = new HashMap<>();
                if (layerArray != null) {
                    Log.d("AB_LocalAB", "流量层数量: " + layerArray.length());
                    for (int i = 0; i < layerArray.length(); ++i) {
                        JSONObject layerObj = layerArray.getJSONObject(i);
                        FlowNode layer = new FlowNode(layerObj.getString("id"), "layer");

                        String lsn = optStringOrNull(layerObj, "serial_number");
                        if (lsn != null) {
                            result.serialNumbers.put(layer.id, lsn);
                        }

                        layer.userScope = optStringOrNull(layerObj, "user_scope");

                        String domainId = layerObj.optString("flow_domain_id", "");
                        if (!domainId.isEmpty()) {
                            FlowNode domain = domainMap.get(domainId);
                            if (domain != null) domain.children.add(layer);
                            layerToDomainMap.put(layer.id, domainId);
                        } else {
                            // A layer without flow_domain_id hangs directly off the orthogonal
                            // root, so every user reaches it and its exclusive split.
                            root.children.add(layer);
                        }
                        layerMap.put(layer.id, layer);
                    }
                }

                JSONArray expArray = jsonObject.getJSONArray("experiment");
                Log.d("AB_LocalAB", "实验数量: " + expArray.length());
                for (int i = 0; i < expArray.length(); ++i) {
                    JSONObject expObj = expArray.getJSONObject(i);
                    FlowNode exp = new FlowNode(expObj.getString("id"), "experiment");

                    String esn = optStringOrNull(expObj, "serial_number");
                    if (esn != null) {
                        result.serialNumbers.put(exp.id, esn);
                    }

                    exp.userScope = optStringOrNull(expObj, "user_scope");
                    exp.flowPercentage = (float) expObj.optDouble("flow_percentage", 0);
                    exp.usedFlowPercentage = (float) expObj.optDouble("used_flow_percentage", 0);
                    exp.userCondition = expObj.optJSONObject("user_condition");
                    exp.userRules = expObj.optJSONObject("user_rules");

                    String layerId = expObj.optString("layer_id", "");
                    String groupId = null;
                    String domainId = null;

                    // An experiment without layer_id hangs off the root with layerId
                    // "default_layer", which turns on the hash check in passTrafficSplit, while
                    // its stored location keeps the empty layer id. An experiment with an unknown
                    // layer_id is attached nowhere, so traversal never reaches it, but it stays in
                    // experiments and locations for forced and whitelist lookups.
                    if (layerId.isEmpty()) {
                        Log.d("AB_LocalAB", "  全局实验(无layer): " + exp.id);
                        root.children.add(exp);
                        exp.layerId = "default_layer";
                    } else {
                        FlowNode layer = layerMap.get(layerId);
                        if (layer != null) {
                            layer.children.add(exp);
                            exp.layerId = layerId;
                            domainId = layerToDomainMap.get(layerId);
                            if (domainId != null) {
                                groupId = domainToGroupMap.get(domainId);
                            }
                        } else {
                            Log.w("AB_LocalAB", "  实验 " + exp.id + " 的layer_id无效: " + layerId);
                        }
                    }

                    FlowAssigner.ExperimentLocation loc = new FlowAssigner.ExperimentLocation(groupId, domainId, layerId);
                    result.locations.put(exp.id, loc);

                    // variant_group is required for each experiment; a variant's test_user_codes
                    // become the whitelist that assignFlow step 1 checks.
                    JSONArray variantArray = expObj.getJSONArray("variant_group");
                    for (int j = 0; j < variantArray.length(); ++j) {
                        JSONObject variantObj = variantArray.getJSONObject(j);
                        FlowNode variant = new FlowNode(variantObj.getString("id"), "variant");

                        String vsn = optStringOrNull(variantObj, "serial_number");
                        if (vsn != null) {
                            result.serialNumbers.put(variant.id, vsn);
                        }

                        variant.userScope = optStringOrNull(variantObj, "user_scope");
                        variant.flowPercentage = (float) variantObj.optDouble("flow_percentage", 0);
                        variant.usedFlowPercentage = (float) variantObj.optDouble("used_flow_percentage", 0);
                        variant.strategy = variantObj.optJSONObject("strategy");

                        JSONArray testCodes = variantObj.optJSONArray("test_user_codes");
                        if (testCodes != null) {
                            for (int k = 0; k < testCodes.length(); ++k) {
                                variant.testUserCodes.add(testCodes.getString(k));
                            }
                        }
                        exp.children.add(variant);
                    }
                    result.experiments.add(exp);
                }

                Log.d("AB_LocalAB", "流量树构建完成");
                return result;
            } catch (JSONException e) {
                Log.e("AB_LocalAB", "Error building tree from JSON", e);
                return null;
            }
        }

        /**
         * Returns null both for a missing key and for an explicit JSON null, so neither ends up
         * stored as the text "null".
         */
        private static String optStringOrNull(JSONObject jsonObj, String key) {
            if (jsonObj != null && !jsonObj.isNull(key)) {
                return jsonObj.optString(key, null);
            }
            return null;
        }

        /**
         * Evaluates every filter without short-circuit, then combines the results: "and" (the
         * default, also used when the value is blank) needs no failure, and any other operation
         * needs at least one pass. A missing "filters" array passes. An empty array passes under
         * "and" but fails otherwise, since no result is true. A filter without "key" or
         * "calcu_symbol" throws in the log line and fails the whole condition.
         */
        private static boolean checkConditions(JSONObject condition, Map<String, Object> userParams) {
            if (condition == null || userParams == null) {
                Log.d("AB_LocalAB", indent() + "│  条件检查: 无条件，默认通过");
                return true;
            }

            try {
                JSONArray filters = condition.optJSONArray("filters");
                if (filters == null) {
                    return true;
                }

                String logicalOp = condition.optString("logical_operation", "and");
                if (logicalOp == null || logicalOp.isEmpty()) {
                    logicalOp = "and";
                }

                Log.d("AB_LocalAB", indent() + "│  条件检查: " + filters.length() + " 个过滤器, 逻辑=" + logicalOp.toUpperCase());

                List<Boolean> results = new ArrayList<>();
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);
                    boolean result = checkFilter(filter, userParams);
                    results.add(result);
                    Log.d("AB_LocalAB", indent() + "│    过滤器" + (i + 1) + ": " +
                            filter.getString("key") + " " + filter.getString("calcu_symbol") + " " +
                            (filter.optJSONArray("value") != null ? filter.optJSONArray("value").opt(0) : "N/A") +
                            " → " + (result ? "✓ 通过" : "✗ 失败"));
                }

                boolean finalResult;
                if ("and".equalsIgnoreCase(logicalOp)) {
                    finalResult = !results.contains(false);
                } else {
                    finalResult = results.contains(true);
                }

                Log.d("AB_LocalAB", indent() + "│  最终结果: " + (finalResult ? "✓ 通过" : "✗ 失败"));
                return finalResult;
            } catch (JSONException e) {
                Log.e("AB_LocalAB", "Error checking condition", e);
                return false;
            }
        }

        /**
         * "ex" and "nex" only test whether the key is present in userParams; for any other
         * operator, a missing key fails. For types "float" and "int", both sides are parsed with
         * Float.parseFloat and the operator is matched case-sensitively, with "scope" inclusive at
         * both ends, so ["18","30"] admits 18 through 30. Unparsable numbers and unknown operators
         * return false.
         */
        private static boolean checkFilter(JSONObject filter, Map<String, Object> userParams) {
            try {
                String key = filter.getString("key");
                String type = filter.optString("type", "string");
                String op = filter.getString("calcu_symbol");
                JSONArray valueArray = filter.optJSONArray("value");

                Object userValue = userParams.get(key);

                // 判断该键是否存在
                if ("ex".equalsIgnoreCase(op)) {
                    return userValue != null;
                }

                if ("nex".equalsIgnoreCase(op)) {
                    return userValue == null;
                }

                // 如果 userParams 中没有该键，常规条件直接返回 false
                if (userValue == null) {
                    return false;
                }

                if ("float".equals(type) || "int".equals(type)) {
                    if (valueArray == null || valueArray.length() == 0) return false;
                    float uVal = Float.parseFloat(userValue.toString());
                    float target1 = Float.parseFloat(valueArray.getString(0));

                    switch (op) {
                        case "eq":
                            return uVal == target1;
                        case "neq":
                            return uVal != target1;
                        case "gt":
                            return uVal > target1;
                        case "gteq":
                            return uVal >= target1;
                        case "lt":
                            return uVal < target1;
                        case "lteq":
                            return uVal <= target1;
                        case "scope":
                            if (valueArray.length() < 2) return false;
                            float target2 = Float.parseFloat(valueArray.getString(1));
                            return uVal >= target1 && uVal <= target2;
                        default:
                            return false;
                    }
                } else {
                    String uStr = userValue.toString();
                    if ("eq".equalsIgnoreCase(op)) {
                        if (valueArray == null || valueArray.length() == 0) return false;
                        return uStr.equalsIgnoreCase(valueArray.getString(0));
                    } else if ("neq".equalsIgnoreCase(op)) {
                        if (valueArray == null || valueArray.length() == 0) return true;
                        return !uStr.equalsIgnoreCase(valueArray.getString(0));
                    } else {
                        // With no values, the positive list operators pass and the negated ones
                        // fail.
                        if (valueArray == null || valueArray.length() == 0) {
                            return "con".equalsIgnoreCase(op)
                                    || "fcon".equalsIgnoreCase(op)
                                    || "rm".equalsIgnoreCase(op);
                        }

                        boolean hasTarget = false;
                        for (int i = 0; i < valueArray.length(); i++) {
                            String target = valueArray.getString(i);
                            if (target == null) continue;

                            boolean isMatch = false;

                            if ("con".equalsIgnoreCase(op) || "ncon".equalsIgnoreCase(op)) {
                                isMatch = uStr.equalsIgnoreCase(target);
                            } else if ("fcon".equalsIgnoreCase(op) || "nfcon".equalsIgnoreCase(op)) {
                                isMatch = uStr.toLowerCase().contains(target.toLowerCase());
                            } else if ("rm".equalsIgnoreCase(op) || "nrm".equalsIgnoreCase(op)) {
                                try {
                                    isMatch = !target.isEmpty() && uStr.matches(target);
                                } catch (Exception ignored) {
                                }
                            }

                            if (isMatch) {
                                hasTarget = true;
                                break;
                            }
                        }

                        // con 类逻辑：包含
                        if ("con".equalsIgnoreCase(op) || "fcon".equalsIgnoreCase(op) || "rm".equalsIgnoreCase(op)) {
                            return hasTarget;
                        }
                        // ncon 类逻辑：不包含（取反）
                        else if ("ncon".equalsIgnoreCase(op) || "nfcon".equalsIgnoreCase(op) || "nrm".equalsIgnoreCase(op)) {
                            return !hasTarget;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                Log.e("AB_LocalAB", "Error checking filter", e);
                return false;
            }
        }

        /**
         * Collects one result for each of user_condition, group_condition and tag_condition that
         * is present and not null, each checked by checkConditions, plus one for event_condition.
         * The results combine with the same and/or rule as checkConditions, and a rules object
         * with no sub-rule at all passes.
         */
        private static boolean checkUserRules(JSONObject userRules, Map<String, Object> userParams) {
            if (userRules == null) {
                Log.d("AB_LocalAB", indent() + "│  UserRules检查: 无规则，默认通过");
                return true;
            }

            try {
                String logicalOp = userRules.optString("logical_operation", "and");
                if (logicalOp == null || logicalOp.isEmpty()) {
                    logicalOp = "and";
                }

                List<Boolean> results = new ArrayList<>();
                Log.d("AB_LocalAB", indent() + "│  UserRules检查: 逻辑=" + logicalOp.toUpperCase());

                if (userRules.has("user_condition") && !userRules.isNull("user_condition")) {
                    Log.d("AB_LocalAB", indent() + "│  -> 检查 user_condition");
                    JSONObject cond = userRules.getJSONObject("user_condition");
                    results.add(checkConditions(cond, userParams));
                }

                if (userRules.has("group_condition") && !userRules.isNull("group_condition")) {
                    Log.d("AB_LocalAB", indent() + "│  -> 检查 group_condition");
                    JSONObject cond = userRules.getJSONObject("group_condition");
                    results.add(checkConditions(cond, userParams));
                }

                if (userRules.has("tag_condition") && !userRules.isNull("tag_condition")) {
                    Log.d("AB_LocalAB", indent() + "│  -> 检查 tag_condition");
                    JSONObject cond = userRules.getJSONObject("tag_condition");
                    results.add(checkConditions(cond, userParams));
                }

                if (userRules.has("event_condition") && !userRules.isNull("event_condition")) {
                    Log.d("AB_LocalAB", indent() + "│  -> 检查 event_condition");
                    // event_condition is a plain key name rather than an object; it passes only
                    // when userParams holds "1" under that key, so an absent key fails.
                    String eventKey = userRules.getString("event_condition");
                    Object eventVal = userParams.get(eventKey);
                    boolean hasEvent = eventVal != null && "1".equals(eventVal.toString());
                    results.add(hasEvent);
                    Log.d("AB_LocalAB", indent() + "│    事件匹配(" + eventKey + ") → " + (hasEvent ? "✓ 通过" : "✗ 失败"));
                }

                if (results.isEmpty()) {
                    return true;
                }

                boolean finalPass;
                if ("and".equalsIgnoreCase(logicalOp)) {
                    finalPass = !results.contains(false);
                } else {
                    finalPass = results.contains(true);
                }

                Log.d("AB_LocalAB", indent() + "│  UserRules最终结果: " + (finalPass ? "✓ 通过" : "✗ 失败"));
                return finalPass;
            } catch (JSONException e) {
                Log.e("AB_LocalAB", "Error checking user rules", e);
                return false;
            }
        }

        /**
         * Every bucket decision goes through here, so changing Hasher reshuffles all users who are
         * not pinned by history.
         */
        private static double hashValue(String input) {
            return Hasher.hashToUnit(input);
        }

        private static String indent() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            return sb.toString();
        }

        /**
         * A flowPercentage of 0 or less always fails. Experiments under a real layer return true
         * here, since they were reached through the layer's exclusive split. Only "default_layer"
         * experiments test their own range, and they all share the key userId +
         * "_layer_default_layer", so one user value is divided among their ranges. For example,
         * flow 20, used 10 and ratio 1.0 give [10, 30), and hash 0.25 gives 25.0, which passes.
         */
        private static boolean passTrafficSplit(String userId, FlowNode node, float parentFlowRatio) {
            if (node.flowPercentage <= 0) {
                Log.d("AB_LocalAB", indent() + "│  流量判断: 无配比实验，正常流量拦截");
                return false;
            }

            if ("default_layer".equals(node.layerId)) {
                String nodeKey = userId + "_layer_" + node.layerId;
                double flowValue = hashValue(nodeKey) * 100.0f;
                float start = node.usedFlowPercentage;
                float end = node.flowPercentage * parentFlowRatio + start;
                boolean hit = (flowValue >= start && flowValue < end);

                Log.d("AB_LocalAB", indent() + "│  流量判断:");
                Log.d("AB_LocalAB", indent() + "|    hashKey: " + nodeKey);
                Log.d("AB_LocalAB", indent() + "│    哈希值: " + String.format("%.6f", hashValue(nodeKey)));
                Log.d("AB_LocalAB", indent() + "│    范围:   [" + String.format("%.4f", start) + ", " + String.format("%.4f", end) + ")");
                Log.d("AB_LocalAB", indent() + "│    结果:   " + (hit ? "✓ 通过" : "✗ 未通过"));
                return hit;
            } else {
                return true;
            }
        }

        /**
         * A variant already in history is returned first, so users keep their variant across runs
         * and whitelisted users get theirs. Otherwise the key userId_experiment_id is hashed,
         * scaled to 0..100 and checked against each [used, used + flow) range. If no range holds
         * the value, for instance when the percentages add up to less than 100, the last variant
         * is used. For example, ranges [0,50) and [50,100) with hash 0.731 give 73.1, the second
         * variant. Returns null only when there are no variants.
         */
        private static FlowNode selectVariant(String userId, FlowNode experiment, Set<String> historyVariantCodes) {
            if (experiment.children == null || experiment.children.isEmpty()) {
                return null;
            }

            for (FlowNode variant : experiment.children) {
                if (historyVariantCodes.contains(variant.id)) {
                    Log.d("AB_LocalAB", indent() + "│    🎯 存在老记录/名单命中，强制返回锁定变体: " + variant.id);
                    return variant;
                }
            }

            String hashKey = userId + "_experiment_" + experiment.id;
            double variantHash = hashValue(hashKey);
            Log.d("AB_LocalAB", indent() + "│  选择变体:");
            Log.d("AB_LocalAB", indent() + "|    hashKey: " + hashKey);
            Log.d("AB_LocalAB", indent() + "│    变体哈希: " + String.format("%.6f", variantHash));

            double variantFlow = variantHash * 100.0f;

            for (int i = 0; i < experiment.children.size(); i++) {
                FlowNode variant = experiment.children.get(i);
                float start = variant.usedFlowPercentage;
                float end = variant.flowPercentage + start;
                boolean hit = (variantFlow >= start && variantFlow < end);

                Log.d("AB_LocalAB", indent() + "│      " + (i + 1) + ". " + variant.id +
                        " 范围=[" + String.format("%.4f, %.4f", start, end) + ")" +
                        " 流量=" + String.format("%.1f%%", variant.flowPercentage) +
                        (hit ? " ← 选中!" : ""));

                if (hit) {
                    return variant;
                }
            }

            FlowNode lastVariant = experiment.children.get(experiment.children.size() - 1);
            Log.d("AB_LocalAB", indent() + "│    使用保底变体: " + lastVariant.id);
            return lastVariant;
        }

        /**
         * Holds the group, domain and layer ids above an experiment as resolved by buildFlowTree;
         * any of them can be null, and layerId is "" for root experiments.
         */
        public static class ExperimentLocation {
            public String groupId;
            public String domainId;
            public String layerId;
            public ExperimentLocation(String groupId, String domainId, String layerId) {
                this.groupId = groupId;
                this.domainId = domainId;
                this.layerId = layerId;
            }
        }

        /**
         * One tree node of any kind; buildFlowTree sets type to "root", "group", "domain",
         * "layer", "experiment" or "variant". The default flowPercentage of 100 remains for root,
         * groups and layers, which never read one from config. usedFlowPercentage serves as the
         * start of the node's bucket range, and layerId is only set on experiments.
         */
        public static class FlowNode {
            public String id, type, userScope;
            public float flowPercentage, usedFlowPercentage;
            public JSONObject userCondition, userRules, strategy;
            public String layerId;
            public List<String> testUserCodes;
            public List<FlowNode> children;
            public FlowNode(String id, String type) {
                this.id = id;
                this.type = type;
                this.flowPercentage = 100;
                this.usedFlowPercentage = 0;
                this.children = new ArrayList<>();
                this.testUserCodes = new ArrayList<>();
            }

            @Override
            public String toString() {
                // Ids are cut to 20 characters for log lines only.
                return String.format("[%s] id=%s flow=%.1f%% children=%d",
                        type, id.substring(0, Math.min(20, id.length())), flowPercentage, children.size());
            }
        }

        /**
         * experiments lists every parsed experiment, whether attached or not; locations is keyed
         * by experiment id; domainIds holds every domain id; serialNumbers maps any node id to its
         * configured serial number for the summary string.
         */
        public static class FlowTree {
            public FlowNode root;
            public List<FlowNode> experiments = new ArrayList<>();
            public Map<String, ExperimentLocation> locations = new HashMap<>();
            public Set<String> domainIds = new HashSet<>();
            public Map<String, String> serialNumbers = new HashMap<>();
        }

        /**
         * config holds the chosen variant's "strategy" object and may be null.
         */
        public static class Assignment {
            public String experimentId, variantId, groupId, domainId, layerId;
            public JSONObject config;
            public Assignment(String experimentId, String variantId, JSONObject config, String groupId, String domainId, String layerId) {
                this.experimentId = experimentId;
                this.variantId = variantId;
                this.config = config;
                this.groupId = groupId;
                this.domainId = domainId;
                this.layerId = layerId;
            }
        }

        // 将字符串的 64 位哈希映射到 [0, 1) 区间
        public static class Hasher {

            /**
             * Non-negative hashes land in the lower half, below 0.5. Negative ones become
             * non-negative after subtracting Long.MIN_VALUE and are placed in the upper half. For
             * example, hash 0 gives 0.0 and hash Long.MIN_VALUE gives exactly 0.5.
             */
            public static double hashToUnit(String input) {
                long hash = hash64(input);
                if (hash >= 0) {
                    return hash / 9.223372036854776E18 / 2.0;
                } else {
                    return (hash - Long.MIN_VALUE) / 9.223372036854776E18 / 2.0 + 0.5;
                }
            }

            /**
             * Walks the UTF-8 bytes as whole 8-byte little-endian words, then at most one 4-byte
             * word, then single bytes, mixing each into h, and finishes with one mix of 0xFF. A
             * 13-byte key takes four mixes: one word, one 4-byte word, one byte and the final one.
             * An empty key still gets the final mix.
             */
            public static long hash64(String input) {
                byte[] data = input.getBytes(StandardCharsets.UTF_8);
                long h = 0L;
                int i = 0;

                while (i + 8 <= data.length) {
                    long x = readLongLe(data, i);
                    h = mixHash(h, x);
                    i += 8;
                }

                if (i + 4 <= data.length) {
                    // Masking with 0xFFFFFFFFL keeps the word unsigned, so a high fourth byte does
                    // not sign-extend into the upper 32 bits.
                    long x = readIntLe(data, i) & 0xFFFFFFFFL;
                    h = mixHash(h, x);
                    i += 4;
                }

                while (i < data.length) {
                    long x = (long) (data[i] & 0xFF);
                    h = mixHash(h, x);
                    i++;
                }

                h = mixHash(h, 0xFF);
                return h;
            }

            /**
             * Each step rotates h left by 5 bits, XORs in the next piece and multiplies by a fixed
             * constant, wrapping on overflow as Java long arithmetic does.
             */
            private static long mixHash(long h, long x) {
                h = Long.rotateLeft(h, 5) ^ x;
                h *= 5871781006564002453L;
                return h;
            }

            private static int readIntLe(byte[] data, int offset) {
                return (data[offset] & 0xFF)
                        | ((data[offset + 1] & 0xFF) << 8)
                        | ((data[offset + 2] & 0xFF) << 16)
                        | ((data[offset + 3] & 0xFF) << 24);
            }

            /**
             * data[offset] becomes the lowest byte, and each byte is masked before the cast and
             * shift, so negative bytes do not spread ones into the higher bits.
             */
            private static long readLongLe(byte[] data, int offset) {
                return (long) (data[offset] & 0xFF)
                        | ((long) (data[offset + 1] & 0xFF) << 8)
                        | ((long) (data[offset + 2] & 0xFF) << 16)
                        | ((long) (data[offset + 3] & 0xFF) << 24)
                        | ((long) (data[offset + 4] & 0xFF) << 32)
                        | ((long) (data[offset + 5] & 0xFF) << 40)
                        | ((long) (data[offset + 6] & 0xFF) << 48)
                        | ((long) (data[offset + 7] & 0xFF) << 56);
            }
        }
    }
}
