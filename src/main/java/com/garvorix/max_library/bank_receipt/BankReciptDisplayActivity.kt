/*
 * Collects bank receipts recognized from gallery images into a horizontal thumbnail strip, with
 * each receipt shown in its own fragment, and hands them all back to the host on submit. A pick
 * opens the gallery. Its uri goes to the presenter for recognition. The result comes back through
 * sendBankJson, which calls whichever listener GarvoRixMax holds. While this screen is open, that
 * listener is the screen's own: it inserts a list entry and adds a fragment tagged with the image
 * path. That path is the key shared by the adapter entries, fragmentControl and the submit lookup.
 */
package com.garvorix.max_library.bank_receipt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.adapter.BankOcrItemAdapter
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.interfaces.BankLinstener
import kotlinx.android.synthetic.main.activity_bank_recipt_display.*
import lib.ocr.core.listener.OnItemChildClickListener
import lib.ocr.core.listener.OnItemClickListener
import lib.ocr.core.presenter.BankPresenter
import app.image.BitmapUtils
import lib.ocr.core.util.FragmentControl
import app.util.Logger
import app.ui.dialog.MsgDialog

class BankReciptDisplayActivity : BaseActivity<BankPresenter>() {

    lateinit var fragmentControl: FragmentControl
    /**
     * When true, the next recognized receipt replaces the selected one instead of being added.
     * tv_collection sets it, and tapping the add tile clears it.
     */
    var isCollection = false
    val tag = "BankReciptDisplayActivity"
    /**
     * Backs the adapter directly, so changes show only after notifyDataSetChanged. The "add" tile
     * is its last entry, and each other entry's imgPath is its fragment's tag.
     */
    val mAdapterData: ArrayList<BankOcrReciptBean> = ArrayList()
    val adapter = BankOcrItemAdapter(mAdapterData)
    /**
     * Path of the last picked image, which sendBankJson stamps onto the recognized result.
     */
    private var imagePath: String = ""
    // The host's listener: this screen's own one stands in while it is open (picked and scanned
    // receipts come through it), the host's gets the receipts on submit and is back on close.
    private var hostListener: BankLinstener? = null

    private fun setBankOcrCallback() {
        hostListener = GarvoRixMax.bankOcrLinstener
        GarvoRixMax.setBankOcr(object : BankLinstener {
            override fun onSuccess(data: String) {
                Logger.debug("接收到的数据", data)
                val bean = Gson().fromJson(data, BankResBean::class.java)
                val bundle = Bundle()
                bundle.putString("data", data)

                // By default the new receipt goes into the add tile's slot, which pushes the tile
                // one place right. For example, ["add"] has size 1, so the insert goes at index 0,
                // giving ["new", "add"]. The loop stops before the tile.
                var curentPos = mAdapterData.size - 1
                for (i in 0 until mAdapterData.size - 1) {
                    val bankOcr = mAdapterData[i]
                    // In replace mode, the selected receipt and its fragment are dropped and the
                    // new one takes that index. All entries are deselected, so the new entry ends
                    // up the only selected one.
                    if (isCollection && bankOcr.isSelect) {
                        mAdapterData.removeAt(i)
                        fragmentControl.remove(bankOcr.imgPath)
                        curentPos = i
                    }
                    bankOcr.isSelect = false
                }
                mAdapterData.add(curentPos, BankOcrReciptBean(bean.imgPath, true))
                var bankFragment = BankFragment()
                bankFragment.arguments = bundle
                // The tag is the image path, which is the same key used by show, remove and the
                // submit lookup.
                fragmentControl.add(bankFragment, bean.imgPath)
                fragmentControl.show(supportFragmentManager, bean.imgPath)
                adapter.notifyDataSetChanged()
                // Scrolls to the add tile, which sits just after a newly appended receipt.
                scrollToItem(recycler, mAdapterData.size - 1)
            }

        })
    }

    private fun pickImage() {

        // The first lambda runs on grant and opens the picker with request code 200, which
        // onActivityResult checks. The second runs on denial and shows a dialog where either
        // button closes the screen.
        requestPermissionsBase({
            val intent = BitmapUtils.intent(Intent())
            startActivityForResult(intent, 200)
        }, {
            val builder = MsgDialog.Builder(this)
            builder.setMessage("权限不足请先打开权限")
            builder.setYes(yesListener = {
                finish()
            })
            builder.setCancel(cancelListener = {
                finish()
            })
            builder.show()

        })
    }

    private fun initRecycler() {
        // Seeds the add tile before any receipt exists. Clicks recognize it by its "add" path.
        mAdapterData.add(BankOcrReciptBean("add", false))

        recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = adapter
        adapter.setOnClickItemListener(object : OnItemClickListener<BankOcrReciptBean> {
            override fun onItemClick(position: Int, item: BankOcrReciptBean) {
                if (TextUtils.equals("add", item.imgPath)) {
                    isCollection = false
                    pickImage()
                } else {
                    mAdapterData.forEach {
                        it.isSelect = false
                    }
                    item.isSelect = true
                    // Shows the fragment tagged with this entry's path. The !! assumes every
                    // receipt entry has a path.
                    fragmentControl.show(supportFragmentManager, item.imgPath!!)
                    adapter.notifyDataSetChanged()
                }

            }

        })

        adapter.setOnClickItemChildListener(object : OnItemChildClickListener<BankOcrReciptBean> {
            override fun onItemChildClick(view: View, position: Int, data: BankOcrReciptBean) {
                //删除
                AlertDialog.Builder(context)
                    .setMessage("确定删除此页数据吗")
                    .setPositiveButton("确定") { p0, p1 ->
                        mAdapterData.removeAt(position)
                        fragmentControl.remove(data.imgPath)
                        // More than one entry means at least one receipt remains besides the add
                        // tile. The first one is shown and is the only one selected.
                        if (mAdapterData.size > 1) {
                            fragmentControl.show(supportFragmentManager, mAdapterData[0].imgPath!!)
                            mAdapterData.forEach {
                                it.isSelect = false
                            }
                            mAdapterData[0].isSelect = true
                        }
                        adapter.notifyDataSetChanged()

                    }
                    .setNeutralButton("取消", null)
                    .create().show()

            }
        })
        // Gives each thumbnail 10 pixels of space before it and 5 after.
        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.left = 10
                outRect.right = 5
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the pick started by pickImage. A cancelled pick or a missing intent leaves
        // the list as it is.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            imagePath = BitmapUtils.getPath(this, uri)
            // Recognition starts from the uri and only runs when the presenter p is present. The
            // path saved just above is attached to the result later.
            uri?.let { p?.recognize(it) }

        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_bank_recipt_display
    }

    override fun createPresenter(): BankPresenter {
        return BankPresenter()
    }

    override fun initView(savedInstanceState: Bundle?) {

        // Fragments go into fl_content, and both change callbacks do nothing here.
        fragmentControl = object : FragmentControl(R.id.fl_content, false, supportFragmentManager){
            override fun onFragmentChanged(imgPath: String) {

            }

            override fun onFragmentsChanged() {

            }

        }

        tv_collection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                isCollection = true
                pickImage()
            }

        })
        // fragmentControl is assigned before the recycler and scan callbacks that call it.
        // setBankOcrCallback saves the host's listener before swapping in this screen's own.
        fragmentControl.initialize()
        initRecycler()
        setBankOcrCallback()
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }

        })

        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The receipts in list order, as shown (with the user's corrections), as a JSON array.
                val receipts = mAdapterData.mapNotNull { (supportFragmentManager.findFragmentByTag(it.imgPath) as? BankFragment)?.receipt() }
                // Uses the host listener saved at start, not the current one, which is this
                // screen's own.
                hostListener?.onSuccess(Gson().toJson(receipts))
                finish()
            }

        })

    }

    /**
     * Compares pos with the layout positions of the first and last visible children. For example,
     * with items 0 to 4 visible and pos 2, movePosition is 2, and scrolling by that child's left
     * offset brings it to the strip's start.
     */
    private fun scrollToItem(mRecyclerView: RecyclerView, pos: Int) {
        val firstPosition =
            mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        val lastPosition =
            mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        when {
            pos < firstPosition -> {
                // 如果跳转位置firstItem 之前(滑动后不可见，需要smoothScrollToPosition)
                mRecyclerView.smoothScrollToPosition(pos)
            }
            pos <= lastPosition -> {
                // 跳转位置在firstItem 之后，lastItem 之间(滑动后已可见，需要计算偏移量smoothScrollBy)
                // 跳转位置在firstItem 之后，lastItem 之间（可见项range）
                val movePosition = pos - firstPosition
                if (movePosition in 0 until mRecyclerView.childCount) {
                    val left =
                        mRecyclerView.getChildAt(movePosition).left
                    // smoothScrollToPosition 不会有效果，此时调用smoothScrollBy来滑动到指定位置
                    mRecyclerView.smoothScrollBy(left, 0)
                }
            }
            else -> {
                // 如果要跳转的位置在lastItem 之后，则调用smoothScrollToPosition 将要跳转的位置滚动到可见位置
                mRecyclerView.smoothScrollToPosition(pos)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Restores the saved listener even when it is null, so the listener that inserts into this
        // activity's list does not stay registered after it closes.
        GarvoRixMax.setBankOcr(hostListener)
    }

    fun sendBankJson(bankJson: BankResBean) {
        Logger.debug(tag, "收到数据银行回单数据$bankJson")
        // The recognized bean carries no local path of its own, so the one saved at pick time is
        // used. That path becomes the list entry's and fragment's key.
        bankJson.imgPath = imagePath
        // While this screen is open, this call reaches its own listener, so the receipt lands in
        // the strip rather than going to the host.
        GarvoRixMax.bankOcrLinstener?.onSuccess(Gson().toJson(bankJson))
    }

    fun showError(errorcode: String, errorMsg: String) {
        val builder = MsgDialog.Builder(this)
        builder.setMessage(errorMsg)
        // Confirming closes the screen, while cancelling keeps it open for another try.
        builder.setYes(yesListener = {
            finish()
        })
        builder.setCancel(cancelListener = {})
        builder.show()
    }
}
