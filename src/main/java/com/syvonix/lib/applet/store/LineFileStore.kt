/*
 * Stores a whole List<T> in one file named data, with one encoded JSON entity per line. saveAll
 * rewrites the file and append adds a line. loadList reads the file back by decoding each
 * non-blank line and dropping entities that deserialize to null. upsert, removeByKeys and
 * removeById each read the list with loadAll, change it in memory and write it back with saveAll,
 * matching entities by idOf.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import android.util.Log

/**
 * 用于以行的方式存储list<T>
 * 对应的抽象方法：根据字符串生成实体，获取实体的id
 * 通常对于List<T>无需实现key()方法
 */
abstract class LineFileStore<T> (context: Context) : BaseFileStore<List<T>>(context) {

    private val fileId = "data"

    /**
     * Every list maps to the same file name, so a store keeps a single list.
     */
    override fun key(entity: List<T>) = fileId

    abstract fun deserializeEntity(content: String): T?

    abstract fun idOf(entity: T): String

    open fun loadAll() = loadList(fileId)

    open fun serializeEntity(entity: T): String {
        return gson.toJson(entity)
    }

    open fun append(entity: T) {
        val file = fileFor(fileId)
        ensureFile(file)
        // The entity's Gson JSON becomes one encoded line at the end of the file, created if
        // needed; existing lines are not read or rewritten.
        val line = gson.toJson(entity)
        file.appendText(encodeContent(line) + "\n")
    }

    open fun loadList(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        // Lines are decoded one at a time, which is why saveAll encodes each entity separately
        // instead of the joined text.
        val readText = file.readLines()
        val lines = readText.filter {
            it.isNotBlank()
        }
        return lines.mapNotNull {
            deserializeEntity(decodeContent(it))
        }
    }

    override fun serialize(entity: List<T>): String =
        entity.joinToString(separator = "\n") {
            gson.toJson(it)
        }

    /**
     * Splits already-decoded text on newlines, skips empty lines and maps each one through
     * deserializeEntity, dropping nulls.
     */
    override fun deserialize(content: String): List<T> =
        content
            .split("\n")
            .filter {
                it.isNotEmpty()
            }
            .mapNotNull {
                deserializeEntity(it)
            }


    /**
     * Example: stored [A(id 1), B(id 2)] followed by upsert of B'(id 2) gives [A, B']; a replaced
     * entity moves to the end.
     */
    fun upsert(entity: T) {
        val usedApplet = loadAll()?.toMutableList() ?: mutableListOf()
        usedApplet.removeAll {
            idOf(it) == idOf(entity)
        }
        usedApplet.add(entity)
        saveAll(usedApplet)
    }

    fun removeByKeys(entity: List<T>) {
        val usedApplet = loadAll()?.toMutableList() ?: mutableListOf()
        usedApplet.removeAll {
            entity.map { id -> idOf(id) }.contains(idOf(it))
        }
        saveAll(usedApplet)
    }

    fun removeById(id: String) {
        val list = loadAll()?.toMutableList() ?: mutableListOf()
        list.removeAll {
            idOf(it) == id
        }
        saveAll(list)
    }

    open fun saveAll(entity: List<T>) {
        val file = fileFor(key(entity))
        ensureFile(file)
        val text = entity.joinToString(separator = "\n") {
            encodeContent(serializeEntity(it))
        }
        // The trailing newline lets a later append start on its own line; an empty list writes
        // only "\n", which loadList reads as an empty list.
        file.writeText("$text\n")
        Log.d("FileStore", "save ${file.absolutePath} $text")
    }

    open fun deleteFile() {
        remove(fileId)
    }
}
