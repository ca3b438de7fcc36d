// Adapter name used by the app's code (an obfuscated short name), written from its one caller:
// com.elrario.badge's BadgeOverlay implements it as a marker; no member of it is called and no
// Glide 3.7.0 type stands behind it.
package com.bumptech.glide.load.model.file_descriptor;

public interface a {
}
