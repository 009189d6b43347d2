/*
 * Tests the writing feature on a paused main looper. The helpers step the looper in 20 ms slices
 * until RecyclerView rows are laid out. Tests then type into form rows, pick options in
 * ItemSelectDialog, submit, and wait for the streamed answer. The stub server's writing templates
 * decide which list rows and form fields exist.
 */
package com.drasalio.zhineng

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.activity.AiDialogueActivity
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.adapter.AiDialogueTableListAdapter
import com.drasalio.zhineng.adapter.AiCreateListAdapter
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.fragment.AiCreateFragment
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.view.ItemSelectDialog
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The template list on the first tab, the form screen and its streamed answer. */
class AiWritingTest : AppTest() {

    /** Runs frames until [done] (lists lay out their rows on a frame). */
    private fun frames(done: () -> Boolean) = until {
        // Advances the paused looper's clock by 20 ms on each poll so frame callbacks run. A plain
        // idle would not move the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    private fun row(list: RecyclerView, i: Int): View {
        // A row has no view holder until it is laid out, so the helper waits for it.
        frames { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Opens the choice dialog of form row [i] and picks [options]. */
    private fun choose(list: RecyclerView, i: Int, vararg options: String) {
        row(list, i).findViewById<View>(R.id.layout_content).performClick()
        // Takes the newest ItemSelectDialog among the shown dialogs, since dialogs opened for
        // earlier rows may still be in that list.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<ItemSelectDialog>().last()
        val choices = dialog.findViewById<RecyclerView>(R.id.rlv_list)!!
        frames { choices.childCount > 0 }
        // Each option is found by its title among the laid-out children and clicked. One more
        // frame lets the selection settle before the next option.
        options.forEach { o ->
            (0 until choices.childCount).map { choices.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tv_title).text == o }.performClick()
            frames { true }
        }
        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
    }

    private fun openForm(item: AiCreateItem): AiDialogueActivity {
        // Starts the form the way the template list does, passing the template as the "item"
        // extra.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), AiDialogueActivity::class.java).putExtra("item", item)
        return Robolectric.buildActivity(AiDialogueActivity::class.java, intent).setup().get()
    }

    @Test
    fun templateListOpensTheFormWhoseAnswerStreamsFromTheFilledValues() {
        MMKVUtil.setGuide()
        loginAs()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment is added after MainActivity starts, so the test waits for it.
        until { main.supportFragmentManager.fragments.any { it is AiCreateFragment } }
        val page = main.supportFragmentManager.fragments.first { it is AiCreateFragment } as AiCreateFragment
        until { page.binding.rlvList.adapter != null }
        // Only type 1 templates are expected on this list, in the server's order.
        val templates = server.writing.templates.filter { it.type == 1 }
        assertEquals(templates.map { it.title }, (page.binding.rlvList.adapter as AiCreateListAdapter).data.map { it.title })
        row(page.binding.rlvList, 0).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AiDialogueActivity::class.java.name, started.component?.className)

        val form = Robolectric.buildActivity(AiDialogueActivity::class.java, started).setup().get()
        assertEquals(templates[0].title, form.binding.tvTitle.text.toString())
        val list = form.binding.rlvList
        until { list.adapter != null }
        // Row 0 is a text field and rows 1 and 2 are choice rows. Row 2 takes two picks.
        row(list, 0).findViewById<EditText>(R.id.et_content).setText("秋天的奶茶")
        choose(list, 1, "专业")
        choose(list, 2, "美食", "数码")
        assertEquals(listOf("专业"), chips(row(list, 1)))
        assertEquals(listOf("美食", "数码"), chips(row(list, 2)))

        form.binding.btnSubmit.performClick()
        // The stream is over when the text ends with the closing phrase and submit is enabled
        // again. The 10 s timeout leaves room for the streamed reply.
        until(10000) { form.binding.tvResult.text.endsWith("项信息生成。") && form.binding.btnSubmit.isEnabled }
        val answer = form.binding.tvResult.text.toString()
        println("answer: $answer")
        // The answer must echo the typed text, each choice in 「」 quotes joined by 、, and the count
        // of 3 filled fields.
        listOf("秋天的奶茶", "「专业」", "「美食」、「数码」", "3项信息").forEach { assertTrue(it, answer.contains(it)) }
    }

    private fun chips(row: View): List<String> {
        val rlv = row.findViewById<RecyclerView>(R.id.rlv_item)
        // Waits until every chip is laid out as a child, so that reading the children covers the
        // whole adapter.
        frames { rlv.childCount == rlv.adapter?.itemCount }
        return (0 until rlv.childCount).map { rlv.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    @Test
    fun requiredFieldLeftEmptyIsRefused() {
        loginAs()
        val t = server.writing.templates.first { it.type == 1 }
        val form = openForm(AiCreateItem(t.id, t.title))
        val list = form.binding.rlvList
        until { list.adapter != null }
        row(list, 0).findViewById<EditText>(R.id.et_content).setText("秋天的奶茶")
        form.binding.btnSubmit.performClick()
        // The style row is left empty, so submit is refused with its toast and the answer view
        // stays gone.
        assertEquals("请选择风格", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, form.binding.tvResult.visibility)
    }

    @Test
    fun aTextRowsHolderReusedForAnotherRowKeepsEachRowsValue() {
        // Runs without loginAs: only the template is needed to build the form.
        val t = server.writing.templates.first { it.title == "工作周报" }
        val list = openForm(AiCreateItem(t.id, t.title)).binding.rlvList
        until { list.adapter != null }
        row(list, 0).findViewById<EditText>(R.id.et_content).setText("写完接口")
        val adapter = list.adapter as AiDialogueTableListAdapter
        val holder = list.findViewHolderForAdapterPosition(0) as BaseViewHolder
        val field = holder.getView<EditText>(R.id.et_content)
        // Recycled: the first row's holder shows the second text row, then the first row again.
        adapter.onBindViewHolder(holder, 1)
        field.setText("联调上线")
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("写完接口", "联调上线"), adapter.data.take(2).map { it.defaultValue })
        assertEquals("写完接口", field.text.toString())
    }
}
