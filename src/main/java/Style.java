/**
 * The look a widget takes from its template; ActionRouter.copyBounds copies it with the bounds.
 */
public final class Style
{
}
