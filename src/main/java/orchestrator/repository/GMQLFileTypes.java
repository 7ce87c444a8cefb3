/*
 * Lists the file kinds that GMQLRepository.getRepositoryTree accepts; ANY is the only one.
 */
package orchestrator.repository;

/**
 * The kinds of repository files that a listing takes.
 */
public enum GMQLFileTypes {
    ANY
}
