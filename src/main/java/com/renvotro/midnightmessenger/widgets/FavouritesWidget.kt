package com.renvotro.midnightmessenger.widgets

/** Favourites home-screen widget. */
class FavouritesWidget : HomeWidgetProvider(WidgetKind.FAVOURITES)
