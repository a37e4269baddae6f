package com.drarorix.explorer;

public final class OfflineMapsActivity extends android.app.Activity {}
