// A small replacement for MessageListStyle of the cn.jiguang.imui chat library (not served by any
// registry here), written from this app's callers. The app's holders style themselves from their
// layouts and ignore the style they are given, so it carries nothing.
package cn.jiguang.imui.messages

class MessageListStyle
