/*
 * Builds fixed sample Signature objects as top-level values. Each one is put together from its own
 * Signer, Checks and AdditionalInfo declared just above it. Top-level initializers run in file
 * order, so the parts must stay declared before the signature that uses them. The signatures list
 * then gathers samples for callers. All values are created once and shared by every reader.
 */
package com.selvivex.sign.plugin.result.model

/**
 * The two text arguments are passed by position, so their order must match the Signer constructor.
 */
private val signer1 = Signer(
    "Max",
    "Masterman"
)

/**
 * Arguments are a timestamp-style string, two German result messages and two true flags, in the
 * positional order Checks takes. The messages are split with + only to keep the lines short.
 */
private val checks1 = Checks(
    "2020-04-16T08:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

/**
 * This is the only sample whose AdditionalInfo gets a second, longer German note besides the
 * format label.
 */
private val additionalInfo1 = AdditionalInfo(
    "PAdES-B",
    "Diese Signatur bzw. dieses Siegel umfasst nicht das vollständige Dokument." +
            "Bei mehrfach signierten Dokumenten wird das Dokument bei jedem" +
            "Signaturvorgang erweitert und es kann auch erwünschte Änderungen " +
            "geben(Genehmigungsvermerke). Um unerwünschte Veränderungen auszuschließen," +
            "sollten die Daten, die dieser Signatur bzw. diesem Siegel tatsächlich zu Grunde" +
            "liegen, gesondert betrachtet werden."
)

/**
 * Ids 1 to 6 keep the samples distinct. Signature is a data class, so equality compares all four
 * fields.
 */
val signature1 = Signature(
    1,
    checks1,
    additionalInfo1,
    signer1
)

private val signer2 = Signer(
    "Paul",
    "Probst"
)

private val checks2 = Checks(
    "2020-04-14T08:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

/**
 * Only the format label is passed here and in the later samples, so the second field takes
 * whatever AdditionalInfo supplies when it is omitted.
 */
private val additionalInfo2 = AdditionalInfo(
    "PAdES-B"
)

val signature2 = Signature(
    2,
    checks2,
    additionalInfo2,
    signer2
)

private val signer3 = Signer(
    "Tobias",
    "Testmann"
)

private val checks3 = Checks(
    "2020-04-14T10:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

private val additionalInfo3 = AdditionalInfo(
    "PAdES-B"
)

val signature3 = Signature(
    3,
    checks3,
    additionalInfo3,
    signer3
)

/**
 * Samples four to six repeat the third sample's signer, check time and messages, and differ only
 * in id.
 */
private val signer4 = Signer(
    "Tobias",
    "Testmann"
)

private val checks4 = Checks(
    "2020-04-14T10:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

private val additionalInfo4 = AdditionalInfo(
    "PAdES-B"
)

val signature4 = Signature(
    4,
    checks4,
    additionalInfo4,
    signer4
)

private val signer5 = Signer(
    "Tobias",
    "Testmann"
)

private val checks5 = Checks(
    "2020-04-14T10:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

private val additionalInfo5 = AdditionalInfo(
    "PAdES-B"
)

val signature5 = Signature(
    5,
    checks5,
    additionalInfo5,
    signer5
)

private val signer6 = Signer(
    "Tobias",
    "Testmann"
)

private val checks6 = Checks(
    "2020-04-14T10:37:10Z",
    "Die Überprüfung des Werts der Signatur bzw. des Siegels konnte erfolgreich" +
            "durchgeführt werden.",
    "Eine formal korrekte Zertifikatskette vom Signatur/Siegel-Zertifikat zu einem" +
            "vertrauenswürdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat" +
            "dieser Kette ist zum in der Anfrage angegebenen Prüfzeitpunkt gültig.",
    true,
    true
)

private val additionalInfo6 = AdditionalInfo(
    "PAdES-B"
)

val signature6 = Signature(
    6,
    checks6,
    additionalInfo6,
    signer6
)

/**
 * Only signature1 is gathered here; the other samples stay reachable as their own top-level
 * values.
 */
val signatures = listOf(
    signature1
)
