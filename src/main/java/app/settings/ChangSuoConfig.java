/*
 * Turns a JSON array of records, each with city, scene, type and pos strings, into three lookup
 * maps that together form a tree: scenes per city, types per city and scene, and positions per
 * city, scene and type. loadFromLocal reads the array from the app's private files and hands the
 * text to parseConfig, which fills the maps. Each call adds to what earlier loads left, since the
 * maps are never cleared.
 */
package app.settings;

import app.net.FileUtil;
import app.net.Logger;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangSuoConfig {

    /**
     * Keys are the plain city, then "city_scene", then "city_scene_type"; each list holds distinct
     * values in the order first seen.
     */
    private Map<String, ArrayList<String>> sceneByCity;
    private Map<String, ArrayList<String>> typesByCityScene;
    private Map<String, ArrayList<String>> posByCitySceneType;

    public ChangSuoConfig() {
        this.sceneByCity = new HashMap<>();
        this.typesByCityScene = new HashMap<>();
        this.posByCitySceneType = new HashMap<>();
    }

    private boolean parseConfig(String jsonStr) {
        try {
            JSONArray configArray = new JSONArray(jsonStr);
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject item = (JSONObject) configArray.get(i);
                String city = item.getString("city");
                String scene = item.getString("scene");
                String type = item.getString("type");
                String pos = item.getString("pos");

                // Example: {"city":"X","scene":"S","type":"T","pos":"P"} yields X→[S], "X_S"→[T]
                // and "X_S_T"→[P].
                String cityScene = city + "_" + scene;
                String citySceneType = cityScene + "_" + type;

                if (!this.sceneByCity.containsKey(city)) {
                    this.sceneByCity.put(city, new ArrayList<>());
                }
                if (!this.typesByCityScene.containsKey(cityScene)) {
                    this.typesByCityScene.put(cityScene, new ArrayList<>());
                }
                if (!this.posByCitySceneType.containsKey(citySceneType)) {
                    this.posByCitySceneType.put(citySceneType, new ArrayList<>());
                }
                // The contains checks keep duplicates out, so repeated records add nothing.
                if (!this.sceneByCity.get(city).contains(scene)) {
                    this.sceneByCity.get(city).add(scene);
                }
                if (!this.typesByCityScene.get(cityScene).contains(type)) {
                    this.typesByCityScene.get(cityScene).add(type);
                }
                if (!this.posByCitySceneType.get(citySceneType).contains(pos)) {
                    this.posByCitySceneType.get(citySceneType).add(pos);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.exception("ChangSuoConfig", e);
        }
        return false;
    }

    public boolean loadFromLocal(Context context) {
        Logger.info("ChangSuoConfig", "ChangSuoConfig loadFromLocal");
        // getFileStreamPath resolves the name inside the app's private files directory.
        File suoConfig = context.getFileStreamPath("changsuo.json");
        if (!suoConfig.exists()) {
            Logger.error("ChangSuoConfig", "changsuo.json not exist");
            return false;
        }
        try {
            return parseConfig(FileUtil.readText(suoConfig.getCanonicalPath()));
        } catch (Exception e) {
            Logger.exception("ChangSuoConfig", e);
            return false;
        }
    }
}
