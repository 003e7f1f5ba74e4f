package com.tallarix.common.oglml.selection;

/** What was selected inside a container, kept across a rebuild of that container. */
public interface ISelectionInfo {
}
