/**
 * Declares nothing of its own; all its behaviour comes from InputSequence.
 */
public class Panel2 extends InputSequence
{
}
