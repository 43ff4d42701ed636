// Part of the Dart-side stand-in (DartSideExample): the progress photos.
package dartside;

final class PhotoHost implements DartSideExample.HostPart {
}
