// Part of the Dart-side stand-in (DartSideExample): the Health Connect permission screen and the provider.
package dartside;

final class HealthConnectHost implements DartSideExample.HostPart {
}
