/*
 * Names of the Keystore provider, vault key alias, preferences file and key-alias prefix.
 */
package fr.jalberex.poterne.securite

internal const val MAGASIN = "AndroidKeyStore"

internal const val CLE_COFFRE = "poterne-coffre"

internal const val PREFERENCES = "poterne_coffre"

internal const val PREFIXE_CLE = "poterne-cle-"
