// A small replacement for the ImageLoader interface of the cn.jiguang.imui chat library (not served
// by any registry here), written from this app's callers. The app's view holders load their images
// with Glide themselves, so the list never asks the loader for anything: the interface has no members.
package cn.jiguang.imui.commons

interface ImageLoader
