package app.archive;

/** Where an [ArchiveRequest] reads its bytes from: a [NameListSource] or a [UriSource]. */
public interface ArchiveInput {
}
