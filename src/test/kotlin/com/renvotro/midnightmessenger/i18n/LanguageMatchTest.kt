package com.renvotro.midnightmessenger.i18n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a language tag (chosen or the phone's) finds an app language and a hello on the greeting wall. */
class LanguageMatchTest {
    @Test
    fun regionalTagsFindTheirLanguageButTraditionalChineseFindsNone() {
        assertEquals("en", AppLanguage.find("en_GB")?.tag)
        assertEquals("pt-BR", AppLanguage.find("pt-PT")?.tag)
        assertEquals("zh-Hans", AppLanguage.find("zh-CN")?.tag)
        assertNull(AppLanguage.find("zh-Hant-TW"))
        assertNull(AppLanguage.find("xx"))
    }

    @Test
    fun thePhonesLanguagesComeFirstOnTheWall() {
        val wall = GreetingWall.parse(
            """{"greetings":[
              {"tag":"en","text":"dear friend","endonym":"English","english":"English","dir":"ltr","appLanguage":"en"},
              {"tag":"fr","text":"cher ami","endonym":"Français","english":"French","dir":"ltr","appLanguage":"fr"},
              {"tag":"he","text":"חבר יקר","endonym":"עברית","english":"Hebrew","dir":"rtl"},
              {"tag":"zh-Hant","text":"親愛的朋友","endonym":"繁體中文","english":"Chinese","dir":"ltr"}]}""",
        )
        // Old Hebrew code, Taiwanese Chinese, then French; English keeps its wall place after them.
        assertEquals(listOf("he", "zh-Hant", "fr", "en"), GreetingWall.ordered(wall, listOf("iw-IL", "zh-TW", "fr-CA", "fr-FR")).map { it.tag })
        // A hello without an app language offers English.
        assertEquals(GreetingWall.Tap.NotYet(AppLanguage.SUPPORTED.first()), GreetingWall.tap(wall.greetings[2]))
        assertEquals(1, HelloOpening.centre(wall, wall.greetings, "fr-BE"))
    }
}
