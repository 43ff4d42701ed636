// Part of the Dart-side stand-in (DartSideExample): the Dart side's target publication and the apps that read the target.
package dartside;

final class TargetHost implements DartSideExample.HostPart {
}
