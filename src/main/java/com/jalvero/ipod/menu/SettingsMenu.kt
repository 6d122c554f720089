/*
 * Builds the app's settings menu tree from localized string resources, with getSettingsMenu as the
 * only public entry point. Submenus are nested by wrapping each Menu in a MoreMenuItem under a
 * title, and getThemeMenu in turn assembles its four appearance submenus from the other private
 * builders. Every call resolves strings through the given Context and constructs fresh Menu and
 * item objects, so nothing is cached between calls. Several items also receive that Context
 * together with key strings.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R
import com.jalvero.ipod.ui.ClickWheel
import com.jalvero.ipod.utils.IntPreference

object SettingsMenu {
    /**
     * Lists eight background colors, each paired with an overlay color resource. Black and white
     * are built without the extra identifier string that the other six pass as a fourth argument.
     * The title comes from the same resource the Theme menu uses for the entry that opens this
     * list.
     */
    private fun getBackgroundColors(context: Context): Menu {

        val title = context.getString(R.string.background_color)
        val black = context.getString(R.string.color_black)
        val white = context.getString(R.string.color_white)
        val blue = context.getString(R.string.color_blue)
        val green = context.getString(R.string.color_green)
        val pink = context.getString(R.string.color_pink)
        val purple = context.getString(R.string.color_purple)
        val silver = context.getString(R.string.color_silver)
        val yellow = context.getString(R.string.color_yellow)

        return Menu(
            title,
            listOf(
                BackgroundColorMenuItem(context, black, R.color.black_overlay),
                BackgroundColorMenuItem(context, white, R.color.white_overlay),
                BackgroundColorMenuItem(
                    context,
                    blue,
                    R.color.blue_overlay,
                    "com.jalvero.ipod.background.blue"
                ),
                BackgroundColorMenuItem(
                    context,
                    green,
                    R.color.green_overlay,
                    "com.jalvero.ipod.background.green"
                ),
                BackgroundColorMenuItem(
                    context,
                    pink,
                    R.color.pink_overlay,
                    "com.jalvero.ipod.background.pink"
                ),
                BackgroundColorMenuItem(
                    context,
                    purple,
                    R.color.purple_overlay,
                    "com.jalvero.ipod.background.purple"
                ),
                BackgroundColorMenuItem(
                    context,
                    silver,
                    R.color.silver_overlay,
                    "com.jalvero.ipod.background.silver"
                ),
                BackgroundColorMenuItem(
                    context,
                    yellow,
                    R.color.yellow_overlay,
                    "com.jalvero.ipod.background.yellow"
                )
            )
        )
    }

    /**
     * Offers only dark and light display colors; unlike some background, wheel color and wheel
     * style entries, neither passes an identifier string.
     */
    private fun getDisplayColors(context: Context): Menu {
        val title = context.getString(R.string.display_color)
        val dark = context.getString(R.string.color_dark)
        val light = context.getString(R.string.color_light)

        return Menu(
            title, listOf(
                DisplayColorMenuItem(context, dark, R.color.display_dark),
                DisplayColorMenuItem(context, light, R.color.display_light)
            )
        )
    }

    /**
     * Assembles the Theme submenu by calling all four private builders up front. Each entry's
     * label is fetched from the same string resource that its submenu uses as its title, so the
     * entry label and the submenu title always match.
     */
    private fun getThemeMenu(context: Context): Menu {
        val title = context.getString(R.string.theme)
        val backgroundTitle = context.getString(R.string.background_color)
        val backgroundMenu = getBackgroundColors(context)
        val displayColorTitle = context.getString(R.string.display_color)
        val displayColorMenu = getDisplayColors(context)
        val wheelColorTitle = context.getString(R.string.wheel_color)
        val wheelColorMenu = getWheelColors(context)
        val wheelStyleTitle = context.getString(R.string.wheel_style)
        val wheelStyleMenu = getWheelStyles(context)

        return Menu(
            title, listOf(
                MoreMenuItem(backgroundTitle, backgroundMenu),
                MoreMenuItem(displayColorTitle, displayColorMenu),
                MoreMenuItem(wheelColorTitle, wheelColorMenu),
                MoreMenuItem(wheelStyleTitle, wheelStyleMenu)
            )
        )
    }

    /**
     * Four wheel colors, where black maps to the plain clickwheel color resource and only red
     * carries an identifier string.
     */
    private fun getWheelColors(context: Context): Menu {
        val title = context.getString(R.string.wheel_color)
        val black = context.getString(R.string.color_black)
        val gray = context.getString(R.string.color_gray)
        val white = context.getString(R.string.color_white)
        val red = context.getString(R.string.color_red)

        return Menu(
            title, listOf(
                WheelColorMenuItem(context, black, R.color.clickwheel),
                WheelColorMenuItem(context, gray, R.color.gray_clickwheel),
                WheelColorMenuItem(context, white, R.color.white_clickwheel),
                WheelColorMenuItem(
                    context,
                    red,
                    R.color.red_clickwheel,
                    "com.jalvero.ipod.wheel.red"
                )
            )
        )
    }

    /**
     * Only the click style omits the identifier string; the touch and buttons entries both pass
     * one.
     */
    private fun getWheelStyles(context: Context): Menu {
        // All three style items share this one preference under "wheel_style", defaulting to the
        // click style.
        val preference = IntPreference(context, "wheel_style", ClickWheel.STYLE_CLICK)

        val title = context.getString(R.string.wheel_style)
        val simple = context.getString(R.string.wheel_style_click)
        val touch = context.getString(R.string.wheel_style_touch)
        val buttons = context.getString(R.string.wheel_style_buttons)

        // The style constants are the stored values; reordering entries is harmless, but changing
        // a number changes which style a saved value selects.
        return Menu(
            title, listOf(
                WheelStyleMenuItem(simple, ClickWheel.STYLE_CLICK, preference),
                WheelStyleMenuItem(
                    touch,
                    ClickWheel.STYLE_TOUCH,
                    preference,
                    "com.jalvero.ipod.wheel.touch"
                ),
                WheelStyleMenuItem(
                    buttons,
                    ClickWheel.STYLE_BUTTONS,
                    preference,
                    "com.jalvero.ipod.wheel.buttons"
                )
            )
        )
    }

    /**
     * Builds the root Settings menu and every submenu in one pass. Each call returns a new tree of
     * new item objects, so any state held in items from an earlier tree is not carried over.
     */
    fun getSettingsMenu(context: Context): Menu {
        val aboutTitle = context.getString(R.string.about)
        val bio = context.getString(R.string.bio)
        val thanks = context.getString(R.string.thanks)
        val email = context.getString(R.string.email)
        val website = context.getString(R.string.website)
        val rateApp = context.getString(R.string.rate_the_app)
        val version = context.getString(R.string.version)
        val songs = context.getString(R.string.songs)

        // Mixes static text, email, link and rate entries with two items that show a second value.
        // The version is the literal "1.8", not read from the installed package. The song count is
        // looked up again by SongCountMenuItem each time it is read.
        val aboutMenu = Menu(
            aboutTitle,
            listOf(
                TextMenuItem(bio),
                TextMenuItem(thanks),
                EmailMenuItem(email),
                LinkMenuItem(website),
                RateAppMenuItem(rateApp),
                TextInfoMenuItem(version, "1.8"),
                SongCountMenuItem(songs, context)
            )
        )

        val clicker = context.getString(R.string.clicker)
        val clickFeedback = context.getString(R.string.clicker_feedback)
        val clickSound = context.getString(R.string.clicker_sound)

        // The feedback item passes only a label, Context and key, relying on the constructor's
        // remaining defaults. The sound item also names a second key, "sound_effects_enabled",
        // alongside its own "clicker_sound" key.
        val clickerMenu = Menu(
            clicker, listOf(
                PreferenceMenuItem(clickFeedback, context, "clicker"),
                SystemPreferenceMenuItem(
                    clickSound,
                    context,
                    "clicker_sound",
                    "sound_effects_enabled"
                )
            )
        )

        val legal = context.getString(R.string.legal)
        val legalConcerns = context.getString(R.string.legal_concerns)
        val legalThanks = context.getString(R.string.legal_thanks)
        val legalEmail = context.getString(R.string.legal_email)
        val legalLink = context.getString(R.string.legal_link)
        val legalLinkUrl = context.getString(R.string.legal_link_url)

        // This is the only Menu here that passes a third argument, 3; every other Menu uses the
        // two-argument form. Its LinkMenuItem also gets a URL from resources, whereas the About
        // website link passes only its label.
        val legalMenu = Menu(
            legal, listOf(
                TextMenuItem(legalConcerns),
                TextMenuItem(legalThanks),
                EmailMenuItem(legalEmail),
                LinkMenuItem(legalLink, legalLinkUrl)
            ), 3
        )

        val help = context.getString(R.string.help)
        val helpFolders = context.getString(R.string.help_folders)
        val helpEmail = context.getString(R.string.help_email)
        val emailContact = context.getString(R.string.email)

        // Built but not added to the settings list
        val helpMenu = Menu(
            help, listOf(
                TextMenuItem(helpFolders),
                EmailMenuItem(helpEmail, emailContact)
            )
        )

        // clickerMore and legalMore fetch the same resources as clicker and legal, so each
        // MoreMenuItem label below matches the title of the submenu it opens.
        val settings = context.getString(R.string.settings)
        val shuffle = context.getString(R.string.shuffle)
        val clickerMore = context.getString(R.string.clicker)
        val theme = context.getString(R.string.theme)
        val themeMenu = getThemeMenu(context)
        val legalMore = context.getString(R.string.legal)
        val resetSettings = context.getString(R.string.reset_settings)
        val resetAll = context.getString(R.string.reset_all)
        val cancel = context.getString(R.string.cancel)
        val reset = context.getString(R.string.reset)

        // Confirmation step for resetting, with Cancel listed ahead of Reset. Its title comes from
        // reset_all, while the entry leading to it is labelled with reset_settings.
        val resetMenu = Menu(
            resetAll, listOf(
                BackMenuItem(cancel),
                ResetPreferencesMenuItem(reset)
            )
        )

        // Shuffle passes false explicitly as its last argument, while the clicker feedback item
        // omits that argument. Repeat and Folders receive only the Context and no label string.
        return Menu(
            settings, listOf(
                MoreMenuItem(aboutTitle, aboutMenu),
                PreferenceMenuItem(shuffle, context, "shuffle", false),
                RepeatPreferenceMenuItem(context),
                MoreMenuItem(clickerMore, clickerMenu),
                FoldersMenuItem(context),
                MoreMenuItem(theme, themeMenu),
                MoreMenuItem(legalMore, legalMenu),
                MoreMenuItem(resetSettings, resetMenu)
            )
        )
    }
}
