/**
 * Stand-in for the online score service's callback interface, which cannot
 * be had. The game implements it; the stand-in service calls nothing on it.
 */
public interface e {
}
