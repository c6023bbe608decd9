/*
 * Turns a set of appearance preferences into the app's Compose theme. It resolves an accent
 * through AppearancePreferenceCodec and builds a light or dark Material 3 color scheme, with a
 * high-contrast variant, then colors the hosting window's system bars to match. It also rescales
 * density and the reported screen configuration for the chosen UI size and larger-text setting.
 * Descendants receive the preferences, a matching CherAmiColors palette, the scaled density and
 * configuration, and gated haptic feedback, before MaterialTheme applies the scheme,
 * style-specific shapes and the shared typography.
 */
package com.renvotro.midnightmessenger.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Static local, so a new value recomposes the whole provided subtree; outside MidnightTheme
 * readers get a default-constructed AppearancePreferences.
 */
val LocalAppearancePreferences = staticCompositionLocalOf { AppearancePreferences() }
/**
 * Defaults to null and is not provided in this file, so readers must handle a missing callback.
 */
val LocalAppearanceChange = staticCompositionLocalOf<((AppearancePreferences) -> Unit)?> { null }

/**
 * Built once at top level from Material 3's default typography: display and headline styles are
 * bolded with tightened letter spacing, titles and labelLarge become SemiBold, and labelSmall is
 * fixed at 12sp on a 16sp line.
 */
val cherAmiTypography: Typography = run {
    val typography = Typography()
    val labelSmall = typography.labelSmall.copy(fontSize = 12.sp, lineHeight = 16.sp)
    typography.copy(
        displaySmall = typography.displaySmall.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
        headlineLarge = typography.headlineLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
        headlineMedium = typography.headlineMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.25).sp),
        headlineSmall = typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
        titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        titleSmall = typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
        labelSmall = labelSmall
    )
}

@Composable
fun MidnightTheme(
    preferences: AppearancePreferences,
    content: @Composable () -> Unit
) {
    // High contrast swaps the accent's ink for its contrast ink and replaces the dark background,
    // surface and raised tones with fixed near-black greys.
    val accent = AppearancePreferenceCodec.accent(preferences.accentKey)
    val highContrast = preferences.highContrast
    val ink = Color(if (highContrast) accent.contrastInkArgb else accent.inkArgb)
    val fill = Color(accent.fillArgb)
    val background = Color(if (highContrast) 0xFF000000 else accent.backgroundArgb)
    val surface = Color(if (highContrast) 0xFF101010 else accent.surfaceArgb)
    val raised = Color(if (highContrast) 0xFF181818 else accent.raisedArgb)
    // These two text colors feed only the dark scheme; the light scheme uses its own fixed values.
    val mutedText = if (highContrast) Color.White else Color(0xFFA7B0B8)
    val text = if (highContrast) Color.White else Color(0xFFE6E8EB)
    // The system dark-theme flag is passed in so the color mode can resolve against it.
    val light = preferences.colorMode.isLight(isSystemInDarkTheme())

    // Every local above derives from accent, highContrast and light, so these three keys are
    // enough to rebuild the scheme whenever any input changes.
    val scheme = remember(accent, highContrast, light) {
        if (light) {
            // The light scheme ignores the dark-oriented locals and mostly uses fixed colors;
            // secondaryContainer is white moved 12% toward the accent fill.
            lightColorScheme(
                primary = Color(if (highContrast) 0xFF1A2E50 else accent.fillArgb),
                onPrimary = Color.White,
                primaryContainer = fill,
                onPrimaryContainer = Color.White,
                inversePrimary = Color(accent.inkArgb),
                secondary = Color(if (highContrast) 0xFF1A2E50 else 0xFF2F6A65),
                onSecondary = Color.White,
                secondaryContainer = if (highContrast) Color(0xFFECEAE5) else lerp(Color.White, fill, 0.12f),
                onSecondaryContainer = Color(if (highContrast) 0xFF1C1B1F else accent.fillArgb),
                tertiary = Color(if (highContrast) 0xFF1A2E50 else 0xFF9E3A33),
                onTertiary = Color.White,
                tertiaryContainer = Color(0xFF9E3A33),
                onTertiaryContainer = Color.White,
                background = Color(if (highContrast) 0xFFFFFFFF else 0xFFF4F3EF),
                onBackground = Color(0xFF1C1B1F),
                surface = Color(0xFFFFFFFF),
                onSurface = Color(0xFF1C1B1F),
                surfaceVariant = Color(0xFFFFFFFF),
                onSurfaceVariant = Color(if (highContrast) 0xFF1C1B1F else 0xFF5B6670),
                surfaceTint = Color.Transparent,
                inverseSurface = Color(0xFF1C1B1F),
                inverseOnSurface = Color(0xFFFFFFFF),
                error = Color(0xFFA8403A),
                onError = Color.White,
                errorContainer = Color(0xFFF9DEDA),
                onErrorContainer = Color(0xFF410E0B),
                outline = Color(if (highContrast) 0xFF1C1B1F else 0xFF7A848D),
                outlineVariant = Color(if (highContrast) 0xFF1C1B1F else 0xFFE2E3E0),
                surfaceBright = Color(0xFFFFFFFF),
                surfaceContainer = Color(0xFFFFFFFF),
                surfaceContainerHigh = Color(0xFFFFFFFF),
                surfaceContainerHighest = Color(0xFFECEAE5),
                surfaceContainerLow = Color(0xFFF4F3EF),
                surfaceContainerLowest = Color(0xFFFFFFFF),
                surfaceDim = Color(0xFFECEAE5)
            )
        } else {
            // The dark scheme maps its surface roles onto three levels: background for lowest and
            // dim, surface for low and container, raised for high, highest and bright.
            darkColorScheme(
                primary = ink,
                onPrimary = Color(0xFF0F1620),
                primaryContainer = if (highContrast) fill else Color(0xFFE6E8EB),
                onPrimaryContainer = if (highContrast) Color.White else Color(0xFF0F1620),
                inversePrimary = fill,
                secondary = if (highContrast) ink else Color(0xFF6FB8AF),
                onSecondary = Color(0xFF0F1620),
                secondaryContainer = fill,
                onSecondaryContainer = Color.White,
                tertiary = if (highContrast) ink else Color(0xFFD98A80),
                onTertiary = Color(0xFF2A0B08),
                tertiaryContainer = Color(0xFFA8403A),
                onTertiaryContainer = Color.White,
                background = background,
                onBackground = text,
                surface = surface,
                onSurface = text,
                surfaceVariant = raised,
                onSurfaceVariant = mutedText,
                surfaceTint = Color.Transparent,
                inverseSurface = Color(0xFFE6E8EB),
                inverseOnSurface = Color(0xFF162030),
                error = Color(0xFFE8877D),
                onError = Color(0xFF3B0906),
                errorContainer = Color(0xFF4A1D19),
                onErrorContainer = Color(0xFFF6DCD6),
                outline = Color(if (highContrast) 0xFFE6E8EB else 0xFF6E7C8C),
                outlineVariant = Color(if (highContrast) 0xFFE6E8EB else 0xFF263347),
                surfaceBright = raised,
                surfaceContainer = surface,
                surfaceContainerHigh = raised,
                surfaceContainerHighest = raised,
                surfaceContainerLow = surface,
                surfaceContainerLowest = background,
                surfaceDim = background
            )
        }
    }

    val density = LocalDensity.current
    val view = LocalView.current
    val context = view.context
    // Walks down the ContextWrapper chain to reach the hosting Activity.
    val unwrap = remember { { it: Context -> (it as? ContextWrapper)?.baseContext } }
    // The sequence ends when unwrap returns null, which happens at a non-wrapper context; the
    // first Activity on the chain is used, or null if there is none.
    val activity = generateSequence(context, unwrap).filterIsInstance<Activity>().firstOrNull()

    // Runs after every successful composition, so the bar colors follow scheme changes; without an
    // Activity nothing is touched.
    SideEffect {
        val window = activity?.window ?: return@SideEffect
        window.statusBarColor = scheme.background.toArgb()
        window.navigationBarColor = scheme.surface.toArgb()
        val insetsController = WindowCompat.getInsetsController(window, view)
        // A light appearance asks for dark bar icons, which stay readable on the light background
        // and surface set above.
        insetsController.isAppearanceLightStatusBars = light
        insetsController.isAppearanceLightNavigationBars = light
    }

    val configuration = LocalConfiguration.current
    // This reads the unscaled screen width, because the scaled configuration is only provided
    // further down.
    val uiScale = AppearancePreferenceCodec.uiScale(
        preferences.uiSize,
        density.fontScale,
        configuration.screenWidthDp
    )
    // Pixel density is multiplied by uiScale, so a device at 2.75 with uiScale 1.1 gets 3.025 px
    // per dp; font scale is recomputed separately from the larger-text setting.
    val scaledDensity = Density(
        density.density * uiScale,
        AppearancePreferenceCodec.fontScale(density.fontScale, preferences.largerText)
    )
    // Screen sizes are reported in scaled dp so layouts adapt to the chosen UI size.
    val scaledConfiguration = remember(configuration, uiScale) {
        // At scale 1 the platform configuration is reused as is, with no copy.
        if (uiScale != 1f) {
            // Copies the configuration so the original object is not mutated.
            Configuration(configuration).apply {
                // Division truncates: at uiScale 1.1 a 411dp width becomes 373.6, which is stored
                // as 373.
                screenWidthDp = (configuration.screenWidthDp / uiScale).toInt()
                screenHeightDp = (configuration.screenHeightDp / uiScale).toInt()
                smallestScreenWidthDp = (configuration.smallestScreenWidthDp / uiScale).toInt()
            }
        } else {
            configuration
        }
    }

    // Reads scheme without keying on it; that stays consistent only because scheme is keyed by
    // these same three values.
    val colors = remember(light, highContrast, accent) {
        // The base palette takes the accent fill as primary in light mode and the accent ink in
        // dark mode.
        val base = (if (light) CherAmiColors.Paper else CherAmiColors.Night).copy(
            primary = Color(if (light) accent.fillArgb else accent.inkArgb)
        )
        if (!highContrast) {
            base
        } else {
            // In high contrast the palette copies the scheme's roles, so custom components match
            // Material components.
            base.copy(
                background = scheme.background,
                surface = scheme.surface,
                raised = scheme.surfaceContainerHighest,
                text = scheme.onSurface,
                muted = scheme.onSurfaceVariant,
                hairline = scheme.outlineVariant,
                outline = scheme.outline,
                primary = scheme.primary
            )
        }
    }

    // The overridden density and configuration apply to everything inside, including MaterialTheme
    // and content.
    CompositionLocalProvider(
        LocalAppearancePreferences provides preferences,
        LocalCherAmiColors provides colors,
        LocalDensity provides scaledDensity,
        LocalConfiguration provides scaledConfiguration,
        LocalHapticFeedback provides rememberGatedHapticFeedback()
    ) {
        // Rebuilt only when the style changes; the when covers the MIDNIGHT, IOS and SAMSUNG
        // styles, and each grows its corner radii from extraSmall to extraLarge.
        val shapes = remember(preferences.interfaceStyle) {
            when (preferences.interfaceStyle) {
                InterfaceStyle.MIDNIGHT -> Shapes(
                    extraSmall = RoundedCornerShape(6.dp),
                    small = RoundedCornerShape(10.dp),
                    medium = RoundedCornerShape(16.dp),
                    large = RoundedCornerShape(22.dp),
                    extraLarge = RoundedCornerShape(28.dp)
                )
                InterfaceStyle.IOS -> Shapes(
                    extraSmall = RoundedCornerShape(8.dp),
                    small = RoundedCornerShape(16.dp),
                    medium = RoundedCornerShape(24.dp),
                    large = RoundedCornerShape(28.dp),
                    extraLarge = RoundedCornerShape(32.dp)
                )
                InterfaceStyle.SAMSUNG -> Shapes(
                    extraSmall = RoundedCornerShape(8.dp),
                    small = RoundedCornerShape(12.dp),
                    medium = RoundedCornerShape(20.dp),
                    large = RoundedCornerShape(24.dp),
                    extraLarge = RoundedCornerShape(28.dp)
                )
            }
        }
        // Placed inside the provider so the theme and content measure with the scaled density.
        MaterialTheme(
            colorScheme = scheme,
            shapes = shapes,
            typography = cherAmiTypography,
            content = content
        )
    }
}

/**
 * Inside MidnightTheme this reads the scaled density, whose font scale already includes the
 * larger-text preference.
 */
@Composable
fun largeText(): Boolean = AppearancePreferenceCodec.isLargeText(LocalDensity.current.fontScale)
