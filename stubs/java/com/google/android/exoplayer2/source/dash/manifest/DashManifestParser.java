// Stand-in for ExoPlayer's DashManifestParser: a value for FilteringManifestParser.
package com.google.android.exoplayer2.source.dash.manifest;

public final class DashManifestParser {
}
