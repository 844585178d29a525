package app.archive;

/** What one scanned source entry turned out to be: a [Cpk], a [DpFileListItem], a [SaveItem] or a [SkipItem]. */
public interface CandidateResult {
}
