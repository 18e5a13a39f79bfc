/*
 * Tests CommonParser.parseFromString, where the bean passed in decides the format: VodDetail is
 * filled from JSON, AuthConfig from XML child elements. The JSON case also checks that the
 * localized name is picked by the default Locale. Since Locale is JVM-wide, it is saved when the
 * test object is built and put back after each test.
 */
package com.garlavo.android.common.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.kylintv.bean.VodDetail;
import com.garlavo.android.kylintv.bean.account.AuthConfig;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonParserTest {

    /**
     * name_zh_hk is empty, so the traditional-Chinese lookup has to fall through to another name.
     * The other fields cover a string, a number given as a string, an integer, and a single string
     * that becomes an array.
     */
    private static final String DETAIL = "{\"imageBase\":\"http://img/\",\"program\":{\"id\":\"p7\",\"price\":\"2.5\","
            + "\"release_date\":\"2020-01-02\",\"prog_episodes\":3,\"sceneurl\":\"http://s/1\","
            + "\"name_en_us\":\"Moon\",\"name_zh_cn\":\"月亮\",\"name_zh_hk\":\"\"}}";

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void fillsJsonBeanThroughPathKeysAndLanguageKeys() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        VodDetail detail = CommonParser.parseFromString(DETAIL, new VodDetail());
        assertEquals("http://img/", detail.getImageBase());
        assertEquals("p7", detail.getId());
        // The price "2.5" arrives as a JSON string and comes out as the number 2.5.
        assertEquals(2.5, detail.getPrice(), 0);
        assertEquals("2020-01-02", detail.getReleaseDate());
        assertEquals(3, detail.getProgEpisodes());
        // A single JSON string fills an array field as an array of one element.
        assertArrayEquals(new String[]{"http://s/1"}, detail.getSceneurl());
        assertEquals("月亮", detail.getName());
        // A field absent from the JSON stays null rather than becoming empty.
        assertNull(detail.getFullDescription());

        // no traditional name is given: the first one that is, stands in
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("Moon", CommonParser.parseFromString(DETAIL, new VodDetail()).getName());
    }

    @Test
    public void fillsXmlBeanFromChildElements() throws Exception {
        AuthConfig config = CommonParser.parseFromString("<config><hostName>tv.example</hostName>"
                + "<sessionPollInterval> 60 </sessionPollInterval><unknown>x</unknown></config>", new AuthConfig());
        assertEquals("tv.example", config.getHostName());
        assertEquals("60", config.getSessionPollInterval());
        // qosServer has no element in the XML and stays null.
        assertNull(config.getQosServer());
    }

    @Test
    public void malformedDataIsAParserError() {
        for (Object bean : new Object[]{new VodDetail(), new AuthConfig()}) {
            try {
                CommonParser.parseFromString("<not json or xml", bean);
                fail();
            } catch (ParserException expected) {
            }
        }
        try {
            // Well-formed JSON whose price is not a number still fails the whole parse, rather
            // than leaving price unset.
            CommonParser.parseFromString("{\"program\":{\"price\":\"free\"}}", new VodDetail());
            fail();
        } catch (ParserException expected) {
        }
    }
}
