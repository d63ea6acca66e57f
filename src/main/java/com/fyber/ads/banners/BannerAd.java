/*
 * Wraps a BannerWrapper's view as a banner ad and puts it into a container given by the caller, or
 * into a FrameLayout added over the activity's content. It shows and hides that view and forwards
 * the wrapper's click, error, load and leave events to a BannerAdListener, sending a tracking
 * event built from config for most of them. Each view change runs inside a d callback handed to
 * Fyber.a.a. Calls to displayInView and withPosition only matter before start, because start's
 * callback reads adContainer and gravity. destroy clears wrapper, so every later call takes the
 * invalid-state branch.
 */
package com.fyber.ads.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fyber.Fyber;
import com.fyber.ads.Ad;
import com.fyber.ads.AdFormat;
import com.fyber.ads.banners.a.b;
import com.fyber.ads.banners.mediation.BannerEventListener;
import com.fyber.ads.banners.mediation.BannerWrapper;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.d;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class BannerAd extends Ad implements BannerEventListener {

	public static final int POSITION_TOP = Gravity.TOP;
	public static final int POSITION_BOTTOM = Gravity.BOTTOM;
	/**
	 * Passed to every tracking event this banner sends: click, error, rotation and impression.
	 */
	private final b config;
	protected BannerAdListener listener;
	private BannerWrapper wrapper;
	protected ViewGroup adContainer;
	/**
	 * Created by start only when displayInView gave no container; destroy removes it from the
	 * activity and sets it back to null.
	 */
	private FrameLayout fallbackContainer;
	/**
	 * Lets onBannerLoaded tell the first load from later ones; 0 means no load has been seen yet.
	 */
	private AtomicInteger loadCount;
	/**
	 * Vertical placement of the fallback container; it starts as BOTTOM and only withPosition
	 * changes it.
	 */
	private int gravity;
	/**
	 * Set by start when it passes SHOWING_OFFERS on, so that destroy passes READY_TO_CHECK_OFFERS
	 * back only for the banner that set it.
	 */
	private boolean isShowing;

	/**
	 * Registers this instance as the wrapper's event listener, so a builder holding a null wrapper
	 * throws NullPointerException here.
	 */
	private BannerAd(final Builder builder) {
		loadCount = new AtomicInteger(0);
		gravity = Gravity.BOTTOM;
		config = builder.config;
		wrapper = builder.wrapper;
		wrapper.setBannerEventListener(this);
	}

	/**
	 * Logs the given message, then goes through onBannerError, so the listener gets onAdError and
	 * a ShowError event is sent as well.
	 */
	private void reportInvalidState(final String message) {
		FyberLogger.d("BannerAd", message);
		onBannerError(null, "The \"destroy()\" method appears to have been already called");
	}

	/**
	 * False once destroy has cleared the wrapper, whatever the shared check returns.
	 */
	@Override
	public boolean canStart() {
		return com.fyber.ads.banners.a.a.a().a() && wrapper != null;
	}

	/**
	 * wrapper is set to null only inside the callback, so calls made after that callback has run
	 * take the invalid-state branch here and in the other methods.
	 */
	public void destroy() {
		if (wrapper != null) {
			Fyber.getConfigs();
			Fyber.a.a(new d() {
				@Override
				public final void a() {
					// Detaches the banner view from whatever parent holds it, either the caller's
					// container or the fallback container, before the wrapper is destroyed.
					final View wrapperView = wrapper.getView();
					final ViewGroup parent = (ViewGroup) wrapperView.getParent();
					if (parent != null) {
						parent.removeView(wrapperView);
					}
					// Takes the fallback container out of the activity's content so no empty
					// overlay remains.
					if (BannerAd.this.fallbackContainer != null) {
						final ViewGroup fallbackContainerParent = (ViewGroup) BannerAd.this.fallbackContainer.getParent();
						if (fallbackContainerParent != null) {
							fallbackContainerParent.removeView(BannerAd.this.fallbackContainer);
						}
						BannerAd.this.fallbackContainer = null;
					}
					wrapper.destroy();
					wrapper = null;
					// Resets the shared state only if this banner's start() set it to SHOWING_OFFERS.
					if (isShowing) {
						com.fyber.ads.banners.a.a.a(com.fyber.ads.a.b.READY_TO_CHECK_OFFERS);
					}
				}
			});
			FyberLogger.d("BannerAd", "\"destroy()\" has been called on this BannerAd instance");
		} else {
			reportInvalidState("\"destroy()\" was already called on this BannerAd instance");
		}
	}

	public BannerAd displayAtBottom() {
		return withPosition(POSITION_BOTTOM);
	}

	public BannerAd displayAtTop() {
		return withPosition(POSITION_TOP);
	}

	/**
	 * Passing null, or never calling this, makes start create the fallback overlay instead.
	 */
	public BannerAd displayInView(ViewGroup adContainer) {
		if (wrapper == null) {
			reportInvalidState("This BannerAd appears to have been already destroyed");
		} else {
			this.adContainer = adContainer;
		}
		return this;
	}

	@Override
	public AdFormat getAdFormat() {
		return AdFormat.BANNER;
	}

	/**
	 * Targets the caller's container if one was given, otherwise the fallback container; with
	 * neither set, for example before start has run, nothing changes.
	 */
	public void hide() {
		if (wrapper != null) {
			Fyber.getConfigs();
			Fyber.a.a(new d() {
				@Override
				public final void a() {
					if (adContainer != null) {
						adContainer.setVisibility(View.GONE);
					} else if (fallbackContainer != null) {
						fallbackContainer.setVisibility(View.GONE);
					}
				}
			});
		} else {
			reportInvalidState("This BannerAd appears to have been already destroyed");
		}
	}

	@Override
	public void onBannerClick(final View view) {
		((com.fyber.b.a.b) new com.fyber.b.a.b.a(com.fyber.ads.a.a.ShowClick).a(config)).b();
		if (listener != null) {
			listener.onAdClicked(this);
		}
	}

	@Override
	public void onBannerError(View view, final String errorMessage) {
		((com.fyber.b.a.b) new com.fyber.b.a.b.a(com.fyber.ads.a.a.ShowError).a(config)).b();
		if (listener != null) {
			listener.onAdError(this, errorMessage);
		}
	}

	@Override
	public void onBannerLeftApplication(final View view) {
		if (listener != null) {
			listener.onAdLeftApplication(this);
		}
	}

	/**
	 * The first call moves loadCount from 0 to 1 and sends nothing. On the second call
	 * compareAndSet fails, getAndIncrement reports position 1 and leaves 2, the third reports
	 * position 2, and so on.
	 */
	@Override
	public void onBannerLoaded(View view) {
		// every load after the first one is reported as a rotation
		if (!loadCount.compareAndSet(0, 1)) {
			((com.fyber.b.a.b) ((com.fyber.b.a.b.a) new com.fyber.b.a.b.a(com.fyber.ads.a.a.ShowRotation)
					.a(Collections.singletonMap("position", String.valueOf(loadCount.getAndIncrement()))))
					.a(config))
					.b();
		}
		if (listener != null) {
			listener.onAdLoaded(this);
		}
	}

	/**
	 * Same target choice as hide, but sets VISIBLE.
	 */
	public void show() {
		if (wrapper != null) {
			Fyber.getConfigs();
			Fyber.a.a(new d() {
				@Override
				public final void a() {
					if (adContainer != null) {
						adContainer.setVisibility(View.VISIBLE);
					} else if (fallbackContainer != null) {
						fallbackContainer.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			reportInvalidState("This BannerAd appears to have been already destroyed");
		}
	}

	@Override
	public void start(final Activity activity) {
		if (wrapper == null) {
			reportInvalidState("There's no BannerWrapper for this BannerAd - this banner will not be shown");
		} else {
			// When this check fails no view is added, and the listener gets an error instead.
			if (com.fyber.ads.banners.a.a.a().a()) {
				com.fyber.ads.banners.a.a.a(com.fyber.ads.a.b.SHOWING_OFFERS);
				isShowing = true;
				Fyber.getConfigs();
				Fyber.a.a(new d() {
					@Override
					public final void a() {
						if (adContainer != null) {
							adContainer.addView(wrapper.getView());
						} else {
							// With no container from displayInView, the banner goes into a new
							// FrameLayout laid over the activity's content.
							fallbackContainer = new FrameLayout(activity.getApplicationContext());
							// Full width and the banner's own height, pinned by gravity and
							// centred horizontally; with the default BOTTOM the gravity is BOTTOM
							// | CENTER_HORIZONTAL.
							final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT,
									gravity | Gravity.CENTER_HORIZONTAL
							);
							final View view = wrapper.getView();
							fallbackContainer.addView(view);
							activity.addContentView(fallbackContainer, params);
						}
						((com.fyber.b.a.b) new com.fyber.b.a.b.a(com.fyber.ads.a.a.ShowImpression).a(config)).b();
						// Counts this placement as a load, so the listener gets onAdLoaded once
						// the view is in place.
						onBannerLoaded(wrapper.getView());
					}
				});
			} else {
				onBannerError(null, "A banner is already being displayed");
			}
		}
	}

	public BannerAd withListener(BannerAdListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Any value other than POSITION_TOP or POSITION_BOTTOM is ignored, and the current gravity is
	 * kept.
	 */
	public BannerAd withPosition(int gravity) {
		if (wrapper == null) {
			reportInvalidState("This BannerAd appears to have been already destroyed");
		} else if (gravity == POSITION_BOTTOM || gravity == POSITION_TOP) {
			this.gravity = gravity;
		}
		return this;
	}

	/**
	 * Carries the config and wrapper into the private constructor; build creates a new BannerAd on
	 * each call.
	 */
	public static final class Builder {
		public b config;
		public BannerWrapper wrapper;

		public Builder(final b configs, final BannerWrapper bannerWrapper) {
			this.config = configs;
			this.wrapper = bannerWrapper;
		}

		public final BannerAd build() {
			return new BannerAd(this);
		}
	}
}
