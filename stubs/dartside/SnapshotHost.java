// Part of the Dart-side stand-in (DartSideExample): the snapshot server.
package dartside;

final class SnapshotHost implements DartSideExample.HostPart {
}
