package com.google.aiplugin.rag.lucene

import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.StoredFields

/** The field holding a document's file path, searched by name. */
const val PATH_FIELD = "vfile.path"

/** The field holding a document's file contents. */
const val CONTENTS_FIELD = "vfile.contents"

/** The stored field holding the id of a document's file. */
const val ID_FIELD = "vfile.id"

/** The version of the index this reader reads. */
fun IndexReader.getVersion(): Long = (this as DirectoryReader).version

/** The id of the file of document [docId], or null when it has none. */
fun StoredFields.getVirtualFileIdForDoc(docId: Int): String? = document(docId).get(ID_FIELD)
