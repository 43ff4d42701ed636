// Part of the Dart-side stand-in (DartSideExample): retention reminders.
package dartside;

final class RetentionHost implements DartSideExample.HostPart {
}
