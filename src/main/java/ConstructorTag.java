/**
 * Tag in the signature of ShakeTask's constructor; it carries nothing.
 */
final class ConstructorTag {
}
