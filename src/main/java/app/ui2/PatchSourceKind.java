package app.ui2;

/**
 * Where a PatchSourceSpec reads from. PatchSourceSpec.open switches on the ordinal and the service
 * gets the kind by name(), so keep this order and these names.
 */
public enum PatchSourceKind {
    ARCHIVE,
    TREE,
    PATH
}
