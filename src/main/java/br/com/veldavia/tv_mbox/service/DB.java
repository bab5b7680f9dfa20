package br.com.veldavia.tv_mbox.service;

/** Declared by MainActivity, which never uses it. */
public class DB {
}
