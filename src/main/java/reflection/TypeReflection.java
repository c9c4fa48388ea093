package reflection;

/**
 * A declaration that stands for a type, adding no members.
 */
public interface TypeReflection extends Declaration {}
