/**
 * Tag in the signature of BlinkTask's constructor; it carries nothing.
 */
final class BlinkTag {
}
