package reflection;

/**
 * Type information for something that owns types; adds no members.
 */
public interface TypeOwner extends TypeInfo {}
