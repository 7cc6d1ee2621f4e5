/*
 * Made by every menu that opens; it holds nothing in this build.
 */
public final class MenuSupport {
}
