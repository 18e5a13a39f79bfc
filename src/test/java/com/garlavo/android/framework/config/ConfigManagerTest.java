/*
 * Loads ConfigManager from the app's resources under Robolectric and checks its lookups. Values
 * expand ${name} from other params or from pairs supplied by the caller. A page's own params come
 * first, with fallback to the globals. Page classes and tab definitions are also read. The
 * "television" qualifier selects a different set of strings.
 */
package com.garlavo.android.framework.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * Each call builds and initializes a new ConfigManager, so putParam in one test cannot leak
     * into another.
     */
    private static ConfigManager load() {
        ConfigManager configManager = new ConfigManager();
        configManager.initialize(RuntimeEnvironment.getApplication());
        return configManager;
    }

    @Test
    public void readsParamsStringsAndExpandsVariables() {
        ConfigManager configManager = load();
        assertEquals("tablet", configManager.getValue("platform"));
        assertEquals("http://127.0.0.1:8480/config/feed", configManager.getValue("configFeedUrl"));
        // Passing true returns the raw template, with no expansion.
        assertEquals("${server}/config/feed", configManager.getValue("configFeedUrl", true));
        assertEquals("http://example/config/feed",
                configManager.getValue("configFeedUrl", null, new String[]{"server", "http://example"}));
        configManager.putParam("template", "a${missing}b${server");
        // Trace: ${missing} has no value and expands to nothing, leaving "ab". "${server" has no
        // closing brace, so it stays as literal text, giving "ab${server".
        assertEquals("ab${server", configManager.getValue("template"));
    }

    @Test
    public void readsPagesAndTabs() {
        ConfigManager configManager = load();
        assertEquals("com.garlavo.android.kylintv.activity.components.DetailsActivity",
                configManager.getPageClass("DetailsPage"));
        assertEquals("Spotlight|Categories|Top Chart", configManager.getPageParams("VodPage").get("tabs"));
        assertEquals("star", configManager.getValue("category", "VodPage"));
        // "category" is defined only in VodPage's params, so the global lookup finds nothing. The
        // unknown page on the next line falls back to the global "platform" value.
        assertEquals(null, configManager.getValue("category"));
        assertEquals("tablet", configManager.getValue("platform", "NoSuchPage"));
        TabItem first = configManager.getTabs().get(0);
        assertEquals(0, first.getGroup());
        assertEquals("Live TV", first.getText());
        assertEquals("ChannelPage", first.getPages().get(0).getId());
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionGetsItsOwnStrings() {
        assertEquals("tv", load().getValue("platform"));
    }
}
