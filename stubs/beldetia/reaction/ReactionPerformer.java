package beldetia.reaction;

/**
 * Stand-in for the reaction engine's performer that REACTION tasks of StandardizerData hold; the
 * configurations that this stand-in standardizer reads make no REACTION tasks.
 */
public class ReactionPerformer {
}
