// Part of the Dart-side stand-in (DartSideExample): Play Integrity.
package dartside;

final class IntegrityHost implements DartSideExample.HostPart {
}
