package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class X509Utils {

    /**
     * Orders a certificate chain from the end-entity certificate (the one that issued none of the
     * others) to its root, following each certificate's issuer; certificates off that path are
     * left out.
     */
    public static List<X509Certificate> sortCertificates(List<X509Certificate> certs) {
        List<X509Certificate> sorted = new ArrayList<>();
        X509Certificate current = null;
        for (X509Certificate candidate : certs) {
            boolean issuesAnother = false;
            for (X509Certificate other : certs) {
                issuesAnother |= other != candidate
                        && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal());
            }
            if (!issuesAnother) {
                current = candidate;
                break;
            }
        }
        while (current != null && !sorted.contains(current)) {
            sorted.add(current);
            X509Certificate issuer = null;
            for (X509Certificate other : certs) {
                if (other.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = other;
                }
            }
            current = issuer;
        }
        return sorted;
    }
}
