/**
 * An abstract class that declares no fields, constructors or methods.
 */
public abstract class AbstractRecord
{
}
