/*
 * Provides a Toolbar that serves as an applet page's navigation bar. It holds a back arrow or a
 * home logo on the start side, a title, a progress spinner, and a capsule with more and close
 * buttons on the end side. Every constructor runs initView, which inflates the capsule, adds the
 * spinner and a centered title view, then applies the global UI config read from FinAppDataSource.
 * The navigationStyle field gates several overrides: only the "default" style lets titles,
 * subtitles and background colors through, and other styles blank them or make the bar
 * transparent. Capsule clicks are forwarded to the public listener fields.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.util.extension.getNavigationLogo
import com.syvonix.lib.applet.util.extension.setNavigationButtonBackground
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.uniplugins_mopsdk.R

class NavigationBar : Toolbar {

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    /**
     * Falls back to a default-constructed CapsuleConfig when the global config has no uiConfig or
     * no capsuleConfig. Being lazy, it is read once, so later changes to the global config are not
     * seen by this bar.
     */
    val capsuleConfig: FinAppConfig.UIConfig.CapsuleConfig by lazy {
        FinAppDataSource.finAppConfig.uiConfig?.capsuleConfig ?: FinAppConfig.UIConfig.CapsuleConfig()
    }

    /**
     * Capsule background for the "light" button style. The same instance is reused on every
     * setButtonStyle("light") call, so anything applied to it, such as a color filter, persists.
     */
    private val capsuleLightBackground by lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(capsuleConfig.capsuleBgLightColor)
            cornerRadius = DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderLightColor)
        }
    }

    /**
     * Dark counterpart of the light capsule background, reused the same way by every non-"light"
     * setButtonStyle call.
     */
    private val capsuleDarkBackground by lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(capsuleConfig.capsuleBgDarkColor)
            cornerRadius = DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderDarkColor)
        }
    }

    /**
     * Pressed and unpressed backgrounds for the more button's frame. GradientDrawable cornerRadii
     * takes four x/y pairs ordered top-left, top-right, bottom-right, bottom-left, so rounding
     * only the first and last pairs rounds only the left side.
     */
    private val leftBtnBg: StateListDrawable by lazy {
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor("#d9d9d9"))
                        setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                        cornerRadii = floatArrayOf(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                0f, 0f, 0f, 0f, DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat())
                    })
            // The negated state matches any non-pressed state. It has no fill color, so the
            // capsule background behind it shows through.
            addState(intArrayOf(-android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                        cornerRadii = floatArrayOf(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                0f, 0f, 0f, 0f, DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat())
                    })
        }
    }

    /**
     * Mirror of leftBtnBg for the close button's frame: the second and third radius pairs
     * (top-right and bottom-right) are rounded, so only the right side is curved.
     */
    private val rightBtnBg: StateListDrawable by lazy {
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor("#d9d9d9"))
                        setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                        cornerRadii = floatArrayOf(0f, 0f,
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                0f, 0f)
                    })
            addState(intArrayOf(-android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setStroke(DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                        cornerRadii = floatArrayOf(0f, 0f,
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                DensityUtil.dp2px(this@NavigationBar, capsuleConfig.capsuleCornerRadius).toFloat(),
                                0f, 0f)
                    })
        }
    }

    /**
     * Stays null until setNavigationStyle is called, and null does not count as default. Until
     * then titles and subtitles are blanked and background colors are replaced by transparent.
     */
    private var navigationStyle: String? = null

    private lateinit var progressBar: ProgressBar
    private lateinit var buttonContainer: RelativeLayout// 更多与关闭功能区背景层
    private lateinit var buttonDivider: View// 分隔线
    private lateinit var moreButton: ImageButton// 更多选项
    private lateinit var closeButton: ImageButton// 关闭选项
    /**
     * Records the last style name. setButtonStyle draws any value other than "light" as dark.
     */
    private var buttonStyle = "dark"
    private lateinit var titleView: TextView

    @JvmField
    var onMoreClickListener: View.OnClickListener? = null
    @JvmField
    var onCloseClickListener: View.OnClickListener? = null

    private fun initView(context: Context) {
        // The arrow starts black. Callers recolor it later through applyBackArrowIf or
        // setTitleTextColor.
        applyBackArrow(context, ContextCompat.getColor(context, android.R.color.black))

        // Inflated without a parent, so the Toolbar.LayoutParams below decide placement: end side,
        // centered vertically.
        val buttonContainer = LayoutInflater.from(context).inflate(R.layout.fin_applet_toolbar_button, null)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = GravityCompat.END or Gravity.CENTER_VERTICAL
        addView(buttonContainer, lp)

        // The local buttonContainer shadows the field. The field receives the inner
        // rl_button_container, not the inflated root.
        this.buttonContainer = buttonContainer.findViewById(R.id.rl_button_container)
        this.buttonDivider = buttonContainer.findViewById(R.id.fl_button_divider)
        this.moreButton = buttonContainer.findViewById(R.id.btn_more)
        this.closeButton = buttonContainer.findViewById(R.id.btn_close)

        closeButton.setOnClickListener { onCloseClickListener?.onClick(it) }
        moreButton.setOnClickListener { onMoreClickListener?.onClick(it) }

        // The spinner is 20dp square and end-aligned with a 20dp right margin. It stays hidden
        // until showProgress is called.
        progressBar = ProgressBar(context)
        progressBar.indeterminateDrawable = ContextCompat.getDrawable(context, R.drawable.fin_applet_anim_navigation_loading)
        val imageSize = DensityUtil.dp2px(context, 20)
        val imageLP = LayoutParams(imageSize, imageSize)
        imageLP.gravity = GravityCompat.END
        imageLP.rightMargin = imageSize
        addView(progressBar, imageLP)
        hideProgress()
        // Single-line title capped at 160dp wide and ellipsized at the end. applyUiConfig hides it
        // unless the config asks for a centered title.
        titleView = TextView(context)
        titleView.gravity = Gravity.CENTER
        titleView.maxLines = 1
        titleView.maxWidth = DensityUtil.dp2px(context, 160)
        titleView.ellipsize = TextUtils.TruncateAt.END

        // setTextAppearance(int) exists only from API 23, so older releases use the Context
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
        } else {
            titleView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
        }
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        addView(titleView, layoutParams)

        // Must run last, because it reads titleView, buttonContainer and the button fields
        // assigned above.
        applyUiConfig()
    }

    private fun clearNavigationIcon() {
        setNavigationIcon(null)
        setNavigationOnClickListener(null)
    }

    /**
     * With alwaysGone true, the icon and its click listener are removed. Otherwise they are kept
     * only when the config sets isAlwaysShowBackInDefaultNavigationBar; a null uiConfig or a false
     * flag clears them too.
     */
    fun updateNavigationIcon(alwaysGone: Boolean) {
        if (alwaysGone) {
            clearNavigationIcon()
        } else {
            val uiConfig = FinAppDataSource.finAppConfig.uiConfig
            if (uiConfig != null && uiConfig.isAlwaysShowBackInDefaultNavigationBar) {
                return
            }
        }
        clearNavigationIcon()
    }

    private fun applyUiConfig() {
        // Without a uiConfig nothing below runs. The title view then stays visible, and the
        // capsule keeps the layout and background from its layout resource.
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig ?: return
        setNavButtonBackground(uiConfig)
        if (isTitleCentered(uiConfig)) {
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
        setTitleTextAppearance(uiConfig)
        updateCapsuleLayout()
        // Always resets to the dark style, whatever buttonStyle held before.
        setButtonStyle("dark")
    }

    /**
     * Same test as isTitleCentered, but it returns false when uiConfig is missing, so setTitle
     * falls back to the Toolbar's own title.
     */
    private fun isCustomTitleEnabled(): Boolean {
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        return if (uiConfig != null) isTitleCentered(uiConfig) else false
    }

    private fun isDefaultNavigationStyle(): Boolean {
        return APPLET_NAVIGATION_STYLE_DEFAULT == navigationStyle
    }

    fun getNavigationStyle(): String? { return navigationStyle }

    /**
     * Any style other than "default" clears the navigation icon. Switching back to default does
     * not restore it here.
     */
    fun setNavigationStyle(navigationStyle: String?) {
        this.navigationStyle = navigationStyle
        if (!isDefaultNavigationStyle()) {
            updateNavigationIcon(true)
        }
    }

    private fun updateCapsuleLayout() {
        // The cast throws unless the inner container's params are MarginLayoutParams. All sizes
        // are config dp values converted with this view's density.
        val layoutParams = buttonContainer.layoutParams as MarginLayoutParams
        layoutParams.width = DensityUtil.dp2px(this, capsuleConfig.capsuleWidth)
        layoutParams.height = DensityUtil.dp2px(this, capsuleConfig.capsuleHeight)
        layoutParams.marginEnd = DensityUtil.dp2px(this, capsuleConfig.capsuleRightMargin)
        buttonContainer.requestLayout()

        val moreLayoutParams = moreButton.layoutParams as FrameLayout.LayoutParams
        moreLayoutParams.width = DensityUtil.dp2px(this, capsuleConfig.moreBtnWidth)
        // Height also comes from moreBtnWidth, so the button is square. The close button below
        // does the same with closeBtnWidth.
        moreLayoutParams.height = DensityUtil.dp2px(this, capsuleConfig.moreBtnWidth)
        moreLayoutParams.marginStart = DensityUtil.dp2px(this, capsuleConfig.moreBtnLeftMargin)
        moreButton.requestLayout()
        // findViewById searches the whole Toolbar subtree, so the first view with this id receives
        // the background.
        findViewById<FrameLayout>(R.id.fl_more).background = leftBtnBg

        val closeLayoutParams = closeButton.layoutParams as FrameLayout.LayoutParams
        closeLayoutParams.width = DensityUtil.dp2px(this, capsuleConfig.closeBtnWidth)
        closeLayoutParams.height = DensityUtil.dp2px(this, capsuleConfig.closeBtnWidth)
        closeLayoutParams.marginStart = DensityUtil.dp2px(this, capsuleConfig.closeBtnLeftMargin)
        closeButton.requestLayout()
        findViewById<FrameLayout>(R.id.fl_close).background = rightBtnBg
    }

    /**
     * Only acts when the flag is set. Otherwise the navigation button keeps the background the
     * Toolbar gave it.
     */
    private fun setNavButtonBackground(uiConfig: FinAppConfig.UIConfig) {
        if (uiConfig.isClearNavigationBarNavButtonBackground) {
            setNavigationButtonBackground(this, null)
        }
    }

    private fun setTitleTextAppearance(uiConfig: FinAppConfig.UIConfig) {
        val navigationBarTitleTextAppearance = uiConfig.navigationBarTitleTextAppearance
        // A value of 0 or below means no custom appearance. A positive style is applied to both
        // the centered title view and the Toolbar's own title, so either title path looks the
        // same.
        if (navigationBarTitleTextAppearance > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(navigationBarTitleTextAppearance)
            } else {
                titleView.setTextAppearance(context, navigationBarTitleTextAppearance)
            }
            // The two-argument call resolves to Toolbar.setTitleTextAppearance, not back to this
            // one-argument method.
            setTitleTextAppearance(context, navigationBarTitleTextAppearance)
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, then calls its onBackPressed.
     * The Activity branch must come first because Activity is itself a ContextWrapper. A context
     * that is neither is ignored.
     */
    fun navigateBack(context: Context) {
        when (context) {
            is Activity -> {
                context.onBackPressed()
            }
            is ContextWrapper -> {
                navigateBack(context.baseContext)
            }
        }
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Under any non-default style the requested color is replaced by transparent, so whatever lies
     * behind the bar shows through.
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(
            if (isDefaultNavigationStyle()) color
            else ContextCompat.getColor(context, android.R.color.transparent)
        )
    }

    fun getButtonContainer(): RelativeLayout { return buttonContainer }

    fun setButtonColorFilter(color: Int) {
        moreButton.setColorFilter(color)
        closeButton.setColorFilter(color)
    }

    fun clearButtonColorFilter() {
        moreButton.clearColorFilter()
        closeButton.clearColorFilter()
    }

    fun setButtonDividerColor(color: Int) { buttonDivider.setBackgroundColor(color) }

    /**
     * SRC mode replaces the fill and border colors of the drawn shape with color. The filter sits
     * on the lazily built capsule drawable itself, so it persists when setButtonStyle later reuses
     * that drawable.
     */
    fun setButtonContainerColor(color: Int) { buttonContainer.background.setColorFilter(color, PorterDuff.Mode.SRC) }

    /**
     * Any type other than "light", including unknown strings, selects the dark drawables, divider
     * color and images.
     */
    fun setButtonStyle(type: String) {
        buttonStyle = type;
        when (type) {
            "light" -> {
                buttonContainer.background = capsuleLightBackground
                buttonDivider.setBackgroundColor(capsuleConfig.capsuleDividerLightColor);
                moreButton.setImageResource(capsuleConfig.moreLightImage)
                closeButton.setImageResource(capsuleConfig.closeLightImage)
            }
            else -> {
                buttonContainer.background = capsuleDarkBackground
                buttonDivider.setBackgroundColor(capsuleConfig.capsuleDividerDarkColor);
                moreButton.setImageResource(capsuleConfig.moreDarkImage)
                closeButton.setImageResource(capsuleConfig.closeDarkImage)
            }
        }
    }

    fun getMButtonStyle(): String { return buttonStyle }

    /**
     * Only records the name. Unlike setButtonStyle, it changes no drawables or images.
     */
    fun setMButtonStyle(type: String) { buttonStyle = type }

    /**
     * Also tints the current navigation icon with SRC_IN, which keeps the icon's alpha shape and
     * fills it with color.
     */
    override fun setTitleTextColor(color: Int) {
        super.setTitleTextColor(color)
        titleView.setTextColor(color)
        val navigationIcon = navigationIcon
        if (navigationIcon != null) {
            navigationIcon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Non-default styles always show an empty subtitle, whatever the caller passes.
     */
    override fun setSubtitle(subtitle: CharSequence) {
        if (isDefaultNavigationStyle()) {
            super.setSubtitle(subtitle)
        } else {
            super.setSubtitle("")
        }
    }

    override fun setSubtitle(resId: Int) {
        if (isDefaultNavigationStyle()) {
            super.setSubtitle(resId)
        } else {
            super.setSubtitle("")
        }
    }

    /**
     * Three outcomes. Default style with a centered-title config writes to the added TextView and
     * leaves the Toolbar title unset. Default style without it uses the Toolbar title. Any other
     * style blanks the Toolbar title.
     */
    override fun setTitle(title: CharSequence) {
        if (isDefaultNavigationStyle()) {
            if (isCustomTitleEnabled()) {
                titleView.text = title
            } else {
                super.setTitle(title)
            }
        } else {
            super.setTitle("")
        }
    }

    /**
     * Same decision as the CharSequence overload, applied to a string resource.
     */
    override fun setTitle(resId: Int) {
        if (isDefaultNavigationStyle()) {
            if (isCustomTitleEnabled()) {
                titleView.setText(resId)
            } else {
                super.setTitle(resId)
            }
        } else {
            super.setTitle("")
        }
    }

    /**
     * Applies the arrow when appTheme is true or the style is "default". In every other case the
     * current icon is left untouched.
     */
    fun applyBackArrowIf(context: Context, color: Int, appTheme: Boolean) {
        when {
            appTheme -> applyBackArrow(context, color)
            isDefaultNavigationStyle() -> applyBackArrow(context, color)
            else -> {
            }
        }
    }

    /**
     * Builds the home logo as a LayerDrawable: a rounded rectangle from NavHomeConfig underneath,
     * with the light or dark image on top, chosen by whether color is light. The variable
     * lightDrawable holds whichever image was chosen.
     */
    fun setHomeLogo(context: Context, color: Int) {
        val homeConfig = FinAppDataSource.finAppConfig.uiConfig?.navHomeConfig ?: FinAppConfig.UIConfig.NavHomeConfig()
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
        }

        // bgColor is captured by the touch listener below, which restores the fill after a press.
        var bgColor = 0
        val lightDrawable = if (ColorUtils.isLightColor(color)) {
            bgColor = homeConfig.bgLightColor
            bg.setStroke(DensityUtil.dp2px(this, homeConfig.borderWidth), homeConfig.borderLightColor)
            // !! throws if the configured image resource cannot be loaded.
            ContextCompat.getDrawable(context, homeConfig.lightImage)!!
        } else {
            bgColor = homeConfig.bgDarkColor
            bg.setStroke(DensityUtil.dp2px(this, homeConfig.borderWidth), homeConfig.borderDarkColor)
            ContextCompat.getDrawable(context, homeConfig.darkImage)!!
        }
        bg.setColor(bgColor)
        bg.cornerRadius = DensityUtil.dp2px(this, homeConfig.cornerRadius).toFloat()
        bg.setSize(DensityUtil.dp2px(this, homeConfig.width), DensityUtil.dp2px(this, homeConfig.height))

        // Centers the image. For example, a 60px-wide background and a 24px-wide image give 18px
        // insets on the left and right. An image larger than the background gets 0 instead of a
        // negative inset.
        var padLeft = (DensityUtil.dp2px(this, homeConfig.width) - lightDrawable.intrinsicWidth) / 2
        if (padLeft<0) padLeft = 0
        var padTop = (DensityUtil.dp2px(this, homeConfig.height) - lightDrawable.intrinsicHeight) / 2
        if (padTop<0) padTop = 0

        val ld = LayerDrawable(arrayOf<Drawable>(bg, lightDrawable))
        // Layer 0 fills the whole bounds. Layer 1 is inset equally on opposite sides.
        ld.setLayerInset(0, 0, 0, 0, 0)
        ld.setLayerInset(1, padLeft, padTop, padLeft, padTop)
        // Assigns the Toolbar's logo property. Setting a non-null logo makes the Toolbar create
        // the logo ImageView that getNavigationLogo then finds.
        logo = ld
        val logoView = getNavigationLogo(this)
        if (logoView != null) {
            // Removes the Toolbar's content insets, so the logo's start margin from leftMargin
            // alone sets its distance from the edge.
            setContentInsetsAbsolute(0, 0)
            (logoView.layoutParams as? LayoutParams)?.marginEnd = DensityUtil.dp2px(logoView, 8)
            (logoView.layoutParams as? LayoutParams)?.marginStart = DensityUtil.dp2px(logoView, homeConfig.leftMargin)
            // Darken the logo background while it is pressed
            logoView.setOnTouchListener {
                v, event ->
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> bg.setColor(Color.parseColor("#D9D9D9"))
                    MotionEvent.ACTION_UP -> bg.setColor(bgColor)
                    MotionEvent.ACTION_CANCEL -> bg.setColor(bgColor)
                }
                // Returning false leaves the event unconsumed, so the click listener set below
                // still fires.
                false
            }
        }

        getNavigationLogo(this)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // In FinAppHomeActivity, tapping the logo resets the applet container. Anywhere
                // else it acts as back navigation.
                if (context is FinAppHomeActivity) {
                    (context as FinAppHomeActivity).finAppletContainer.homeActivityReset()
                } else {
                    navigateBack(context)
                }
            }
        })
    }

    /**
     * Clears the image and the click listener but keeps the logo view and the touch listener
     * installed by setHomeLogo.
     */
    fun clearHomeLogo() {
        getNavigationLogo(this)?.let {
            it.setImageDrawable(null)
            it.setOnClickListener(null)
        }
    }

    /**
     * mutate() gives this icon its own state, so the color filter does not tint other users of the
     * same drawable resource.
     */
    private fun applyBackArrow(context: Context, color: Int) {
        var navigationIcon = ContextCompat.getDrawable(context, R.drawable.fin_applet_ic_arrow_back)
        if (navigationIcon != null) {
            navigationIcon = navigationIcon.mutate()
            navigationIcon.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        setNavigationIcon(navigationIcon)
        // Back navigation uses the clicked view's context, which navigateBack unwraps to an
        // Activity.
        setNavigationOnClickListener {
            navigateBack(it.context)
        }
    }

    /**
     * Both buttons restore the full capsuleWidth. One button sizes the capsule from half of
     * capsuleWidth and hides the divider. No buttons sets the container width to 0, so it takes no
     * space.
     */
    fun setCapsuleButtonsVisible(showMore: Boolean, showClose: Boolean) {
        val lp = buttonContainer.layoutParams
        when {
            showMore && showClose -> {
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.VISIBLE
                buttonDivider.visibility = View.VISIBLE
                lp.width = DensityUtil.dp2px(this, capsuleConfig.capsuleWidth);
            }
            showMore -> {
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.GONE
                buttonDivider.visibility = View.GONE
                lp.width = DensityUtil.dp2px(this, capsuleConfig.capsuleWidth / 2);
            }
            showClose -> {
                moreButton.visibility = View.GONE
                closeButton.visibility = View.VISIBLE
                buttonDivider.visibility = View.GONE
                lp.width = DensityUtil.dp2px(this, capsuleConfig.capsuleWidth / 2);
            }
            else -> {
                moreButton.visibility = View.GONE
                closeButton.visibility = View.GONE
                buttonDivider.visibility = View.GONE
                buttonContainer.layoutParams.width = 0;
            }
        }
        buttonContainer.requestLayout();
    }

    /**
     * The gravity is compared by exact value, so a combined value such as CENTER_HORIZONTAL or TOP
     * returns false.
     */
    private fun isTitleCentered(config: FinAppConfig.UIConfig): Boolean {
        val navigationBarTitleTextLayoutGravity = config.navigationBarTitleTextLayoutGravity
        return navigationBarTitleTextLayoutGravity == Gravity.CENTER_HORIZONTAL
                || navigationBarTitleTextLayoutGravity == Gravity.CENTER
    }

    companion object {
        /**
         * The only navigationStyle value that isDefaultNavigationStyle accepts.
         */
        private const val APPLET_NAVIGATION_STYLE_DEFAULT = "default"
    }

}
